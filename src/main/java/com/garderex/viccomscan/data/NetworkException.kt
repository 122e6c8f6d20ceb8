package com.garderex.viccomscan.data

import java.io.IOException

/** Transport failure (e.g. offline or timeout), wrapping the original cause. */
class NetworkException(cause: Throwable) : IOException(cause.message, cause)
