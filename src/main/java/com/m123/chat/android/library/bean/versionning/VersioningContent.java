package com.m123.chat.android.library.bean.versionning;

/**
 * One entry of a version's contents. Nothing fills the list yet; Versioning only prints entries.
 */
public class VersioningContent {
}
