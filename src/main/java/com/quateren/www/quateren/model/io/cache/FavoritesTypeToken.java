package com.quateren.www.quateren.model.io.cache;

import com.google.gson.reflect.TypeToken;

import iptv.player.app.common.model.data.content.store.CacheEntry;

import java.util.HashMap;

/** The type of favorites.json and favorites_sync.json: channel key to its entry. */
public class FavoritesTypeToken extends TypeToken<HashMap<String, CacheEntry>> {
}
