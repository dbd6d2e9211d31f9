import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Menu screen for browsing and launching other games.
 * Displays the game list, details, and operator branding.
 */
public final class MoreGamesMenu
{
    public int state;

    public String title;

    public int cursor = -1;

    /** Number of available games */
    public int count = 0;

    /** Mapping of keys to descriptions and branding strings */
    public Hashtable strings = null;

    /** Icon images for the soft key labels */
    public Image softkeyIcon = null;

    /** Current icon image for the selected game or operator */
    public Image gameIcon = null;

    /** Margins and layout dimensions */
    public int margin = 0, gap = 0, textWidth = 0, textY = 0;

    /** Scroll state for detail text */
    public int scrollOffset = 0, scrollDelay = 0;

    /** Wrapped lines for current description */
    public String[] lines = null;

    /** Soft key icon width and height */
    public int iconWidth = 0, iconHeight = 0;

    /** Currently selected game number */
    public int gameIndex = 1;

    /** Whether a message is shown instead of the game list */
    public boolean inDescription = false;

    /** Whether the browser supports opening links */
    public boolean browserAvailable = true;

    /** Whether to show exit message instead of a link */
    public boolean exitMode = false;

    /** Whether navigation skips entries that have no link */
    public boolean wrap = false;

    public int[] colors = new int[6];


    public String downloadUrl;

    public String operatorText;


    /**
     * Handles key events while viewing the more games menu.
     *
     * @param keyCode The key code that was pressed
     * @return `true` if the key was handled
     */
    public final boolean handleKey(int keyCode)
    {
        // Keys 7 and 8 act differently while a message or description is showing than on the list.
        if (inDescription)
            switch (keyCode)
            {
                case 7:                      // open the selected link
                    if (browserAvailable)
                    {
                        openLink(gameIndex);
                        return true;
                    }
                    break;
                case 8:                      // back to list
                    {
                        // Clearing the message layout and re-running layout() restores the list
                        // view for the current gameIndex.
                        MoreGamesMenu menu = this;
                        menu.textY = 0;
                        textWidth = 0;
                        gap = 0;
                        margin = 0;
                        menu.lines = null;
                        menu.inDescription = false;
                        layout();
                        return true;
                    }
                default:
                    break;
            }
        else
            switch (keyCode)
            {
                case 3:                      // previous entry
                    if (wrap)
                    {
                        // With wrap set, this skips games with no link. Below 0 it restarts at
                        // count+1, so it loops forever if no entry has a link.
                        while (getLink(--gameIndex) == null)
                        {
                            if (gameIndex < 0)
                                gameIndex = count + 1;
                        }
                    }
                    else if (gameIndex > 1)
                    {
                        gameIndex--;
                    }
                    else
                        gameIndex = count;
                    layout();
                    return true;
                case 4:                      // next entry
                    if (wrap)
                    {
                        // Same skip going forward. Past count it restarts at 0; this needs at
                        // least one linked entry to terminate.
                        while (getLink(++gameIndex) == null)
                        {
                            if (gameIndex > count)
                                gameIndex = 0;
                        }
                    }
                    else if (gameIndex < count)
                    {
                        gameIndex++;
                    }
                    else
                        gameIndex = 1;
                    layout();
                    return true;
                case 7:                      // open the selected link
                    if (count > 0)
                    {
                        // A lone operator entry opens even when the exit flag would otherwise
                        // apply only if a browser exists; with no browser, the key is swallowed
                        // silently.
                        if (getString("moregames.operator.name") != null && count == 1)
                        {
                            if (!browserAvailable)
                                return true;
                            if (exitMode)
                                showMessage(getString("moregames.text.exitapp"));
                            else
                                openLink(gameIndex);
                        }
                        else if (browserAvailable)
                        {
                            if (exitMode)
                                showMessage(getString("moregames.text.exitapp"));
                            else
                                openLink(gameIndex);
                        }
                        else
                        {
                            // With no browser, the operator entry (the last one) stays silent
                            // instead of showing the no-browser note.
                            if (getString("moregames.operator.name") != null && count == gameIndex)
                                return true;
                            showMessage(getString("moregames.text.nobrowser"));
                        }
                    }
                    return true;
                case 8:                      // leave the menu
                    // Leaving the menu is delegated to the canvas; this object's state is not
                    // reset.
                    MenuScreen.clearMoreGamesActive();
                    return true;
                default:
                    break;
            }
        return false;
    }

    /**
     * Opens the download or operator link for a game.
     *
     * @param gameNum The 1-based game number
     */
    private void openLink(int gameNum)
    {
        String link;
        // An empty link is treated like a missing one, so nothing is opened.
        if ((link = getLink(gameNum)) != null && !link.equals(""))
            GameAssets.openUrl(link);
    }

    /**
     * Recalculates layout dimensions for the current game selection.
     * Loads icon image, wraps description if needed, and sets up text rendering.
     */
    public final void layout()
    {
        int len;

        // Load soft-key icon image if not already loaded
        if (softkeyIcon == null)
            try
            {
                softkeyIcon = Image.createImage("/mg/softkeyicons.png");
                // The strip holds 6 icons side by side, so one icon's width is a sixth of the
                // image.
                iconWidth = softkeyIcon.getWidth() / 6;
                iconHeight = softkeyIcon.getHeight();
            }
            catch (Exception ex)
            {
                softkeyIcon = null;
                len = 0;
                iconWidth = len;
                iconHeight = len;
            }

        // Fallback dimensions if icon loading failed
        if (softkeyIcon == null)
        {
            // Without icons, the font height sizes the soft-key area so text still clears it.
            int fieldLength = GameAssets.getFontHeight(1);
            iconWidth = fieldLength;
            len = fieldLength;
            iconHeight = fieldLength;
        }

        // Layout margins and text area width
        margin = iconWidth;
        textWidth = GameAssets.screenWidth - 2 * margin;
        gap = 5;
        len = iconHeight;
        textY = GameAssets.screenHeight - (gap + len);

        String label = "";
        String name = getString(new StringBuffer().append("moregames.game.").append(gameIndex).append(".name").toString());

        // Show the jar-size note when there are no games
        if (count == 0 && getString("moregames.text.jarsize1") != null)
        {
            label = getString("moregames.text.jarsize1");
        }
        else
        {
            if (name != null)
            {
                label = (String) strings.get(new StringBuffer().append("moregames.game.").append(gameIndex).append(".desc").toString());
                try
                {
                    gameIcon = null;
                    gameIcon = Image.createImage(new StringBuffer().append("/mg/game").append(gameIndex).append(".png").toString());
                    // The text starts 10 pixels below the game icon.
                    gap = gameIcon.getHeight() + 10;
                }
                catch (Exception ex)
                {
                    gameIcon = null;
                }
            }
            else if (getString("moregames.operator.name") != null && gameIndex == count)
            {
                // Operator entry: show branding or nobrowser message
                if (browserAvailable)
                    label = (String) strings.get("moregames.operator.desc");
                else
                    label = (String) strings.get("moregames.text.nobrowser");
                try
                {
                    gameIcon = Image.createImage("/mg/operator.png");
                    gap = 5;
                }
                catch (Exception ex)
                {
                    gameIcon = null;
                }
            }
        }

        // Adjust text Y for soft key area
        textY = GameAssets.screenHeight - (gap + (softkeyIcon != null ? 0 : iconHeight));

        // Wrap description text if present
        if (label != null)
            lines = GameAssets.wrapText(label, GameAssets.getFont(1), textWidth);
        else
            lines = null;

        // Reset scroll state
        scrollOffset = 0;
        // The value 800 restarts the scroll delay whenever the selection or message changes.
        scrollDelay = 800;
        return;
    }

    /**
     * Loads game descriptions and branding strings from the "mi" resource file.
     * Uses UTF-8 decoding to support international characters.
     *
     * @return `true` if loading succeeded
     */
    public final boolean loadStrings()
    {
        try
        {
            // getResourceAsStream may return null. The NPE from the next call is caught below and
            // reported as failure.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/mi"));

            // Check if file has any content
            if (in.available() <= 0)
            {
                in.close();
                return false;
            }

            try
            {
                in.available();

                // Read characters into buffer using UTF-8 decoding
                StringBuffer sb = new StringBuffer();
                int c;
                // Read or parse errors still return true, and keep any pairs parsed so far.
                while ((c = readUtf8Char(in)) != -1)
                    sb = sb.append((char) c);

                // Parse key=value pairs
                parseStrings(sb.toString());
            }
            catch (Exception ex)
            {
                // Ignore read or parse failures
            }
            in.close();
            return true;
        }
        catch (Exception ex)
        {
            // Resource missing or unreadable
            return false;
        }
    }

    /**
     * Parses key=value pairs from the loaded string data.
     * Each line is terminated by `\r\n`; keys and values are separated by `=`.
     *
     * @param data The raw text data to parse
     */
    private void parseStrings(String data)
    {
        if (data == null)
            return;

        StringBuffer key = new StringBuffer();
        StringBuffer value = new StringBuffer();
        int pos = 0;

        int eol;
        // Lines must end with CR followed by one more character. A final line without CR is
        // dropped.
        while ((eol = data.indexOf('\r', pos)) != -1)
        {
            // Split key=value at the next '=' after pos
            int eq;
            // The '=' is searched from pos with no upper bound, so a line without '=' takes one
            // from a later line.
            if ((eq = data.indexOf('=', pos)) == -1)
                return; // malformed line — abort parsing

            // Keys and values are not trimmed, and a later duplicate key overwrites the earlier
            // one.
            key = key.append(data.substring(pos, eq++));
            value = value.append(data.substring(eq, eol));
            // strings must be non-null before loadStrings is called; nothing here creates it.
            strings.put(key.toString(), value.toString());

            pos = eol + 2; // skip past \r\n
            key = new StringBuffer();
            value = new StringBuffer();
        }
    }

    /**
     * Gets a string value by name, preferring app properties over the static table.
     *
     * @param name The string key to look up
     * @return The string value, or `null` if not found
     */
    public final String getString(String name)
    {
        // Application properties take precedence over the resource table.
        if (name == null || name.equals(""))
            return null;
        String jadValue = GameAssets.getAppProperty(name);
        if (jadValue != null)
            return jadValue;
        return (String) strings.get(name);
    }

    /**
     * Reads a single UTF-8 character from the input stream.
     *
     * @param in The input stream to read from
     * @return The character code, or -1 if EOF or error
     */
    private static int readUtf8Char(InputStream in)
    {
        int result = -1;
        boolean done = false;
        int remaining = 0;
        int code = 0;

        try
        {
            int ch;

            // Read bytes until a full character is decoded
            while (!done && (ch = in.read()) != -1)
                if (remaining > 0 && (ch & 0xC0) == 0x80)
                {
                    // Continuation byte — decode one more byte
                    remaining--;
                    // Continuation bits fill from the high end. A 2-byte sequence 0xC3 0xA9 gives
                    // (0x03<<6)|0x29 = 0xE9.
                    code |= (ch & 0x3F) << remaining * 6;
                    if (remaining == 0)
                    {
                        result = code;
                        done = true;
                    }
                }
                else
                {
                    // A stray continuation or a new lead byte discards any partial character.
                    code = 0;
                    remaining = 0;

                    if ((ch & 0x80) == 0)
                    {
                        // Single byte (ASCII)
                        result = ch;
                        done = true;
                    }
                    else if ((ch & 0xE0) == 0xC0)
                    {
                        // Two bytes (110xxxxx 10xxxxxx)
                        remaining = 1;
                        code = (ch & 0x1F) << 6;
                    }
                    else if ((ch & 0xF0) == 0xE0)
                    {
                        // Three bytes (1110xxxx 10xxxxxx 10xxxxxx)
                        remaining = 2;
                        code = (ch & 0x0F) << 12;
                    }
                    else if ((ch & 0xF8) == 0xF0)
                    {
                        // Four bytes (11110xxx 10xxxxxx ...)
                        remaining = 3;
                        code = (ch & 0x07) << 18;
                    }
                    // otherwise invalid — skip and continue
                }
        }
        catch (Exception ex)
        {
            // Read error: treat as end of stream
        }
        // A truncated multi-byte sequence at end of stream yields -1, which also ends loading.
        // Four-byte values above 0xFFFF are cut when cast to char.
        return result;
    }

    /**
     * Retrieves the download URL for the given game.
     * Checks for a JAD key override before falling back to the direct link.
     *
     * @param gameNum The 1-based game number
     * @return The download URL, or `null` if not set
     */
    public final String getLink(int gameNum)
    {
        // Check JAD override key first
        String urlKey = getString(getString(
                new StringBuffer().append("moregames.game.").append(gameNum).append(".link.jad.key").toString()));

        // For operator with JAD key, prefer JAD key value, then direct link
        if (gameNum == count && getString("moregames.operator.name") != null)
        {
            String operatorUrl;
            // The .jad.key value names another property; the double lookup resolves that
            // indirection.
            if ((operatorUrl = getString(getString("moregames.operator.link.jad.key"))) == null)
                operatorUrl = getString("moregames.operator.link");
            urlKey = operatorUrl;
        }
        else if (urlKey == null)
        {
            // Fallback to direct game link
            urlKey = getString(
                    new StringBuffer().append("moregames.game.").append(gameNum).append(".link").toString());
        }
        return urlKey;
    }

    /**
     * Checks if the given URL is an HTTP link.
     *
     * @param url The URL string to check
     * @return `true` if the URL starts with `http://`
     */
    public static boolean isHttpUrl(String url)
    {
        if (url == null)
            return false;
        return url.startsWith("http://");
    }

    /**
     * Displays a wrapped message over the whole screen (no margins).
     *
     * @param msg The message text to display
     */
    private void showMessage(String msg)
    {
        // Full-width text with no margins. textY at the screen bottom reserves no soft-key space.
        margin = 0;
        gap = 0;
        textWidth = GameAssets.screenWidth;
        textY = GameAssets.screenHeight;
        inDescription = true;
        lines = GameAssets.wrapText(msg, GameAssets.getFont(1), textWidth);
        scrollOffset = 0;
        scrollDelay = 800;
    }
}
