/*
 * Stand-in callback of the TalkingData stand-in (com.tendcloud.tenddata): the short link made.
 */
package com.tendcloud.tenddata;

public interface ShortUrlCallback {
    void onShortUrl(String shortUrl);
}
