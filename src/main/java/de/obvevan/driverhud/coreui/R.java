package de.obvevan.driverhud.coreui;

public final class R {
    private R() {
    }
}
