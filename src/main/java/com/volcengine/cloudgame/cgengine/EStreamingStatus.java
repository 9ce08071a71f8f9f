/*
 * Error statuses a stream can report: a failed user join or an engine error.
 */
package com.volcengine.cloudgame.cgengine;

public enum EStreamingStatus {
    eStreamUserJoinFailed,
    eStreamEngineError
}
