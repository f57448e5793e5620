/*
 * Holds one news item's mutable text fields under a fixed id, and equality, hashing and toString
 * use only that id.
 */
package com.melvovio.app.modules.news

class News(val id: String) {
    /**
     * Text fields are nullable but start as empty strings, so an unset field reads as "" rather
     * than null.
     */
    var title: String? = ""

    var date: String? = ""

    var description: String? = ""

    var link: String? = ""

    var author: String? = ""

    var content: String? = ""
    var imageUrl: String? = ""
    var category: String? = ""

    // The following values are accepted but not stored.
    fun setSummary(summary: String?){

    }

    fun setSource(source: String?){

    }

    fun setPublishedAt(publishedAt: String?){

    }

    fun setSubtitle(subtitle: String?){

    }

    fun setThumbnail(thumbnail: String?){

    }


    /**
     * Two items with the same id but different titles or content are equal, so sets and map keys
     * hold one entry per id.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is News) return false

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return "News(id=$id)"
    }

}
