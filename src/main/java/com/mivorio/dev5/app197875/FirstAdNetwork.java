package com.mivorio.dev5.app197875;

/**
 * Stand-in for the first ad network: no ad service is rebuilt; it loads and shows nothing
 * (AdNetwork's behaviour).
 */
class FirstAdNetwork extends AdNetwork
{
}
