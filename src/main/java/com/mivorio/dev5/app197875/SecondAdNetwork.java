package com.mivorio.dev5.app197875;

/**
 * Stand-in for the second ad network: no ad service is rebuilt; it loads and shows nothing
 * (AdNetwork's behaviour).
 */
class SecondAdNetwork extends AdNetwork
{
}
