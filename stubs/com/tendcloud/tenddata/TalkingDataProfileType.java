/*
 * Stand-in for TalkingData's account kinds (com.tendcloud.tenddata); the game sends their ordinals.
 */
package com.tendcloud.tenddata;

public enum TalkingDataProfileType {
    ANONYMOUS,
    REGISTERED,
    THIRD_PARTY
}
