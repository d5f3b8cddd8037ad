/*
 * Device enum; each constant carries its display string, e.g. D2 is "S1".
 */
package com.cyvizo.xcs.util

enum class DeviceType(val value: String) {
    D1Pro("D1Pro"),
    D1Pro2("D1Pro 2.0"),
    D1("D1"),
    D2("S1"),
    M1("M1"),
    P1("P1"),
    P2("P2"),
    F1("F1"),
    M1Lite("M1Ultra");
}
