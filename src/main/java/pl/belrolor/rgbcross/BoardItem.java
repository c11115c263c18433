/*
 * Holds a board's address, port, and x, y position, all starting at zero.
 */
package pl.belrolor.rgbcross;

class BoardItem
{
    int address = 0;
    int port = 0;
    int x = 0;
    int y = 0;

    public BoardItem()
    {
        address = 0;
        port = 0;
        x = 0;
        y = 0;
    }
}
