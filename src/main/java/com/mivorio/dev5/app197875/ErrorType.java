/*
 * Stored by name, so a constant's name is part of saved data: renaming one leaves earlier saved
 * values unmatched.
 */
package com.mivorio.dev5.app197875;

/**
 * Status of a playlist manager: what it is doing, how its last request ended, or why it failed.
 * Stored by name in the manager's preferences and sent as its STATUS extra.
 */
public enum ErrorType
{
 UNKNOWN,
 LOADING,
 FRESH,
 STALE,
 NOT_FOUND,
 ERROR_LOADING,
 CANCELLED_LOADING,
 EXPANDING,
 EXPANDED,
 ERROR_EXPANDING,
 CANCELLED_EXPANDING,
 SAVING,
 SAVED,
 ERROR_SAVING
}
