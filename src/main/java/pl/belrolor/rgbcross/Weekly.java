/*
 * Holds an hour and a minute, both zero by default.
 */
package pl.belrolor.rgbcross;

class Weekly{
    public int hour= 0;
    public int minute= 0;

    public Weekly() {
        hour = 0;
        minute = 0;
    }
}
