package de.obvevan.driverhud.vision;

public final class R {
    private R() {
    }
}
