package de.obvevan.driverhud.location;

public final class R {
    private R() {
    }
}
