/*
 * Pairs a song's URL with the local path it was downloaded to; both are fixed.
 */
package com.elrerex.ushersongs;

/**
 * Where a song's file was downloaded to.
 */
class TrackInfo
{
    final String url;
    final String path;

    TrackInfo(final String url, final String path)
    {
        this.url = url;
        this.path = path;
    }
}
