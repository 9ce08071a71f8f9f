/*
 * Receives engine events and forwards each one to the object returned by engine.c(). The engine is
 * held through a WeakReference so this handler does not keep it alive. Every method follows the
 * same path: take the engine, drop the event if it was collected or c() returns null, otherwise
 * call the matching method, and log any Exception instead of letting it reach the caller.
 * onStreamInfo wraps its JSON text in an outer object, onUserPublishStream passes the type through
 * n.b first, and onAudioFrameSendStateChanged calls c() without forwarding its arguments.
 */
package com.volcengine.cloudgame.cgengine.NativeEngine;

import b.h.a.c.a.g;
import b.h.a.c.a.h;
import b.h.a.c.n;
import b.h.a.c.r;

import com.volcengine.cloudgame.cgengine.Logger;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import org.json.JSONObject;

public class NativeEngineEventHandler {
    public static final String TAG = "NativeEngineEventHandler";
    /**
     * Weak, so once the engine is collected get() returns null and every event is silently
     * dropped.
     */
    public WeakReference<g> mNativeEngineImpl = null;

    public h mAudioListener = null;

    /**
     * The engine is wrapped only at construction, and a null engine makes every later get() return
     * null.
     */
    public NativeEngineEventHandler(g nativeEngineImpl) {
        super();
        mNativeEngineImpl = new WeakReference<g>(nativeEngineImpl);
    }

    public void onJoinRoomResult(String channel, String uid, int code, int joinType, int elapsed) {
        // The result code is forwarded below but not logged.
        Logger.d(TAG, "onJoinRoomResult roomId=" + channel + " uid=" + uid + " joinType=" + joinType + " elapsed=" + elapsed);
        try {
            // get() is read once into a local so the null check and the call below use the same
            // reference.
            g engine = mNativeEngineImpl.get();
            if (engine !=null) {
                r engineEventHandler = engine.c();
                if (engineEventHandler != null) {
                    engineEventHandler.a(channel, uid, code, joinType, elapsed);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    public void onWarning(int warn) {
        try {
            g engine = mNativeEngineImpl.get();
            if (engine !=null) {
                r engineEventHandler = engine.c();
                if (engineEventHandler != null) {
                    // Warnings go to a(int) while errors go to onError, so the two are told apart
                    // by method, not by value.
                    engineEventHandler.a(warn);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    public void onError(int code) {
        try {
            g engine = mNativeEngineImpl.get();
            if (engine !=null) {
                r engineEventHandler = engine.c();
                if (engineEventHandler != null) {
                    engineEventHandler.onError(code);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    public void onLeaveRoom() {
        try {
            g engine = mNativeEngineImpl.get();
            if (engine !=null) {
                r engineEventHandler = engine.c();
                if (engineEventHandler != null) {
                    engineEventHandler.a();
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    public void onUserJoined(String uid, int elapsed) {
        try {
            g engine = mNativeEngineImpl.get();
            if (engine !=null) {
                r engineEventHandler = engine.c();
                if (engineEventHandler != null) {
                    engineEventHandler.a(uid, elapsed);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    public void onUserLeave(String uid, int reason) {
        try {
            g engine = mNativeEngineImpl.get();
            if (engine !=null) {
                r engineEventHandler = engine.c();
                if (engineEventHandler != null) {
                    // Same String and int shape as onUserJoined, so the two events are told apart
                    // only by calling b instead of a.
                    engineEventHandler.b(uid, reason);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    public void onUserMessageReceived(String uid, String message) {
        try {
            g engine = mNativeEngineImpl.get();
            if (engine !=null) {
                r engineEventHandler = engine.c();
                if (engineEventHandler != null) {
                    engineEventHandler.a(uid, message);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    /**
     * Looks up c() but passes neither argument anywhere, so this event reaches no handler.
     */
    public void onAudioFrameSendStateChanged(String audioStreamId, int state) {
        try {
            g engine = mNativeEngineImpl.get();
            if (engine !=null) {
                engine.c();
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    public void onStreamInfo(String info) {
        try {
            g engine = mNativeEngineImpl.get();
            if (engine !=null) {
                r engineEventHandler = engine.c();
                if (engineEventHandler != null) {
                    // info must be JSON object text. Malformed text throws a JSONException, which
                    // is caught below, so nothing is forwarded. For example, {"fps":30} is
                    // forwarded as {"onLocalStreamStats":{"fps":30}}.
                    JSONObject stats = new JSONObject(info);
                    JSONObject root = new JSONObject();
                    root.put("onLocalStreamStats", stats);
                    engineEventHandler.a(root);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    public void onFirstVideoFrameSend(String streamId) {
        try {
            g engine = mNativeEngineImpl.get();
            if (engine !=null) {
                r engineEventHandler = engine.c();
                if (engineEventHandler != null) {
                    // First video frames go to b(String) and first audio frames to a(String).
                    engineEventHandler.b(streamId);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    public void onFirstAudioFrameSend(String streamId) {
        try {
            g engine = mNativeEngineImpl.get();
            if (engine !=null) {
                r engineEventHandler = engine.c();
                if (engineEventHandler != null) {
                    engineEventHandler.a(streamId);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    public void onUserBinaryMessageReceived(String uid, ByteBuffer buffer) {
        try {
            g engine = mNativeEngineImpl.get();
            if (engine !=null) {
                r engineEventHandler = engine.c();
                if (engineEventHandler != null) {
                    // The buffer is passed on as received; nothing here reads it or moves its
                    // position.
                    engineEventHandler.a(uid, buffer);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }
    }

    public void onUserPublishStream(String uid, int type) {
        try {
            g engine = mNativeEngineImpl.get();
            if (engine !=null) {
                r engineEventHandler = engine.c();
                if (engineEventHandler != null) {
                    // The raw int is passed through n.b and that result is forwarded; an exception
                    // from n.b is caught below.
                    engineEventHandler.a(uid, n.b(type));
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
        }

    }
}
