/*
 * Holds what a lookup found and is passed whole to TrackInfoCallback; its fields are
 * package-visible and set once, in the constructor.
 */
package com.mivorio.dev614087.app989995;

/** What a tag or page lookup found about a track; a missing value is an empty string. */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;
    final String imageUrl;

    TrackInfo(String title, String artist, String album, String year, String imageUrl) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.imageUrl = imageUrl;
    }
}
