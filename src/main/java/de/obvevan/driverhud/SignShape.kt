package de.obvevan.driverhud

/** Grundformen der Verkehrszeichen. */
enum class SignShape { TRIANGLE_UP, TRIANGLE_DOWN, OCTAGON, CIRCLE_RED, CIRCLE_BLUE, DIAMOND, RECT_BLUE }
