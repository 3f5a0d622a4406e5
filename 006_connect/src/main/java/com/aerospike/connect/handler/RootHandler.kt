package com.aerospike.connect.handler

/**
 * Interface for a handler to find out about returned context objects
 */
interface RootHandler {

  /**
   * Callback to be executed after the top-level handling method completes and delivers a context value
   * on the top of the context stack.
   */
  fun pop(topContextValue: Any)
}
