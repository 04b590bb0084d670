/*
 * Declares a callback that receives one GameInfo paired with an Integer.
 */
package com.welberex.activities;

import com.welberex.entity.GameInfo;

import java.util.Map;

public interface Updatable {
	void processNewContent(Map.Entry<GameInfo, Integer> content);
}
