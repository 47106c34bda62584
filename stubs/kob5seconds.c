/* Stand-in for the game's native library (engine, game and renderer), which is not part of this
   project. It is empty: it only lets Main's System.loadLibrary("kob5seconds") succeed. */
