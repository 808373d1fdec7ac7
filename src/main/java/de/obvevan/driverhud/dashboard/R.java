package de.obvevan.driverhud.dashboard;

public final class R {
    private R() {
    }
}
