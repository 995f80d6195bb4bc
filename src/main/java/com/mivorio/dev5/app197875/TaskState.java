/*
 * Five plain constants, with PENDING first; ordinal() follows the declared order.
 */
package com.mivorio.dev5.app197875;

/**
 * Life of a playlist task (PlaylistCache, PlaylistExpander): PENDING until it starts, RUNNING,
 * then FINISHED, FAILED or CANCELLED.
 */
public enum TaskState
{
 PENDING,
 RUNNING,
 FINISHED,
 FAILED,
 CANCELLED
}
