package com.daltezo.org.utils;

/**
 * Marker interface shared by screens, adapters and loaders.
 */
public interface Constants {
}
