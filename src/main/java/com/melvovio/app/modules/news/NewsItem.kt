package com.melvovio.app.modules.news

/**
 * The news list, the repository and the item view models call a news item NewsItem; it is the
 * same item as News, which holds the fields they read and write.
 */
typealias NewsItem = News
