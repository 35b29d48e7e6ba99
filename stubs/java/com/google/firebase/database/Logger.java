// Stand-in for Firebase Realtime Database's Logger levels.
package com.google.firebase.database;

public interface Logger {
    enum Level { DEBUG }
}
