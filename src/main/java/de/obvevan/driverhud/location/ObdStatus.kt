package de.obvevan.driverhud.location

/** OBD adapter connection status. */
enum class ObdStatus { NO_ADAPTER, SEARCHING, CONNECTING, CONNECTED }
