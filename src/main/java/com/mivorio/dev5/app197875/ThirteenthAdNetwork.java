package com.mivorio.dev5.app197875;

/**
 * Stand-in for the thirteenth ad network: no ad service is rebuilt; it loads and shows nothing
 * (AdNetwork's behaviour).
 */
class ThirteenthAdNetwork extends AdNetwork
{
}
