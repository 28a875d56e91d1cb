package com.m123.chat.android.library.utils.result;

/**
 * Outcome of a server call: Success with its data, Error with its code, or Ignored when the call
 * was not made.
 */
public interface ChatResult<T> {
}
