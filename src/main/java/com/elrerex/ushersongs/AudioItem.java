/*
 * Holds one playlist entry's URL, title, description and track type as final fields;
 * PlaylistStorage turns them into JSON and back, and PlaylistExpander builds them from parallel
 * arrays.
 */
package com.elrerex.ushersongs;

/**
 * One song of a playlist: where its file is and what the list shows of it.
 */
class AudioItem
{
    final String url;
    final String title;
    final String description;
    final String trackType;

    AudioItem(final String url, final String title, final String description, final String trackType)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    // The list adapter shows an item by its title.
    @Override
    public String toString()
    {
        return this.title;
    }
}
