/*
 * Callback with one method that takes nothing and returns nothing.
 */
package com.mivorio.dev5.app197875;

/**
 * Asks a feed screen to refresh its channel.
 */
interface RefreshCallback
{
 void onRefresh();
}
