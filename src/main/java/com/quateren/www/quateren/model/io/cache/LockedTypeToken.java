package com.quateren.www.quateren.model.io.cache;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/** The type of locked.json: channel key to the number of loads that missed it. */
public class LockedTypeToken extends TypeToken<HashMap<String, Integer>> {
}
