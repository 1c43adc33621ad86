/*
 * Stand-in for TalkingData's genders (com.tendcloud.tenddata); the game sends their ordinals.
 */
package com.tendcloud.tenddata;

public enum TalkingDataGender {
    UNKNOWN,
    MALE,
    FEMALE
}
