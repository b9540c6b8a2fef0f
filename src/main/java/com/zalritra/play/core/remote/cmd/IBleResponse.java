/*
 * Callback interface that is handed a response as an untyped Map.
 */
package com.zalritra.play.core.remote.cmd;

import java.util.Map;

/**
 * Base response
 */
public interface IBleResponse {
    void didResponseDict(Map responseDict);
}
