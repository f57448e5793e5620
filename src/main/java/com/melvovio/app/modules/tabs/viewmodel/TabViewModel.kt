package com.melvovio.app.modules.tabs.viewmodel

import com.melvovio.app.modules.items.viewmodels.ItemListViewModel

/**
 * The news tabs load their channels through this name; it is ItemListViewModel, whose items are
 * the (type, label, value) channels of NewsRepository.getChannels.
 */
typealias TabViewModel = ItemListViewModel
