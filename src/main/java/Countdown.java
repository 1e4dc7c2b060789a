/*
 * Applet that shows the time left until, or the time passed since, a target date given as a page
 * parameter, refreshed once a second. init reads the parameters, builds the font, colors and
 * applet size, and records any TargetDate problem. start launches a thread whose run loop splits
 * the seconds difference into days, hours, minutes and seconds, puts them into the format string
 * and calls repaint. update fills an off-screen image with the background color and hands it to
 * paint, which draws either the formatted text or the error message.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Date;

public class Countdown extends Applet implements Runnable {
	
	private Color coAppColor = Color.black;
	private Color coBgColor = Color.white;
	/**
	 * Latest text built by run and drawn by paint; empty until the first tick.
	 */
	private String sOutputString = "";
	private static final String sTenZeros = "0000000000";
	private FontMetrics fm;
	private int iFontAscent;
	private static final String sErrorMissing = "Mandatory parameter TargetDate missing!";
	private static final String sErrorParse = "Error parsing TargetDate parameter!";
	/**
	 * Non-empty means a TargetDate problem; paint then shows this text instead of the countdown.
	 */
	private String sErrorMessage = "";
	private boolean bDateError;
	private Font fntAppFont;
	private Image offScreenImage;
	/**
	 * Target instant in milliseconds since the epoch, as returned by Date.parse; stays 0 if
	 * parsing failed.
	 */
	private long lTargetDateMs;

	Thread m_Countdown;
	private String m_TargetDate = "";
	private String m_Font = "TimesRoman";
	private int m_FontStyle;
	private int m_FontSize = 12;
	private String m_FormatString = "&dd &h:&m:&s";
	private boolean m_LeadingZero = true;
	private String m_Color = "black";
	private String m_BgColor = "white";
	private boolean m_CountUp = false;


	public void start()
	{
		// Guard so a repeated start does not launch a second updating thread.
		if (m_Countdown == null) {
			m_Countdown = new Thread(this);
			m_Countdown.start();
		}
	}

	public String[][] getParameterInfo() {

		String[][] info = {

			{"TargetDate",		"String",	"Target date and time for Countdown"},
			{"Font",			"String",	"Output font"},
			{"FontStyle",		"String",	"Style of the output font (Plain, Bold, Italic or BoldItalic)"},
			{"FontSize",		"int",		"Size of the output font"},
			{"FormatString",	"String",	"Output format string"},
			{"LeadingZero", 	"boolean",	"Use leading zeroes for h, m and s"},
			{"Color",			"String",	"Color of the output string"},
			{"BgColor",			"String",	"Background color for the applet"},
			{"CountUp",			"boolean",	"Count up? (true/false)"}

		};

		return info;
	}


	public void stop()
	{
		if (m_Countdown != null) {
			m_Countdown.stop();
			// Cleared so a later start creates a fresh thread.
			m_Countdown = null;
		}
	}

	// Accepts a hex RGB value or a color name; falls back to the background color
	private Color stringToColor(String s)
	{
		Color coMyColor;

		try {
			// Tried first as a hexadecimal RGB number, e.g. "ff0000" gives red; a recognised name
			// below overrides the result.
			coMyColor = new Color(Integer.parseInt(s,16));
		} catch (NumberFormatException e) {
			coMyColor = getBackground();
		}

		if (s.equalsIgnoreCase("black")) coMyColor = Color.black;
		else if (s.equalsIgnoreCase("blue")) coMyColor = Color.blue;
		else if (s.equalsIgnoreCase("cyan")) coMyColor = Color.cyan;
		else if (s.equalsIgnoreCase("darkgray")) coMyColor = Color.darkGray;
		else if (s.equalsIgnoreCase("gray")) coMyColor = Color.gray;
		else if (s.equalsIgnoreCase("green")) coMyColor = Color.green;
		else if (s.equalsIgnoreCase("lightgray")) coMyColor = Color.lightGray;
		else if (s.equalsIgnoreCase("magenta")) coMyColor = Color.magenta;
		else if (s.equalsIgnoreCase("orange")) coMyColor = Color.orange;
		else if (s.equalsIgnoreCase("pink")) coMyColor = Color.pink;
		else if (s.equalsIgnoreCase("red")) coMyColor = Color.red;
		else if (s.equalsIgnoreCase("white")) coMyColor = Color.white;
		else if (s.equalsIgnoreCase("yellow")) coMyColor = Color.yellow;
			
		return coMyColor;
	}

	// Pads with leading zeros to n digits (only for 2..10 digits)
	public String longToString(long l, int n)
	{
		String s;

		if (n <= 1 || n >= 11) return String.valueOf(l);

		// Example: l=5, n=2 gives "00000000005", whose last two characters are "05"; run only
		// passes values below 60.
		s = sTenZeros + String.valueOf(l);
		s = s.substring(s.length() - n);

		return s;
	}

	public String getAppletInfo()
	{
		return "Name: Countdown\r\n" +
			   "Author: Alex Sample\r\n" +
			   "Created with Microsoft Visual J++ Version 1.0\r\n" +
   			   "Copyright \u00a9 1996 by Alex Sample, All Rights Reserved";
	}
	
	// Replaces only the first occurrence of ss with st
	public String replaceString(String s, String ss, String st)
	{
		int p;

		p = s.indexOf(ss);
		if (p < 0) return s;
		return s.substring(0, p) + st + s.substring(p + ss.length());
	}

	public void run() 
	{
		while (true) {
			try {
				long diff;
				if( m_CountUp ) {
					diff = ( new Date().getTime() - lTargetDateMs ) / 1000;
				} else {
					diff = ( lTargetDateMs - new Date().getTime() ) / 1000;
  	   			}
				// Clamped so a countdown past its target, or a count-up before it, shows zeros
				// rather than negative values.
				if( diff < 0 ) diff = 0;   
            	 
				// Example: 93784 seconds gives 1 day, 7384 left; 2 hours, 184 left; 3 minutes and
				// 4 seconds.
				long dd = diff / 86400;
				diff %= 86400;
				long d = diff / 3600;
				String sh = m_LeadingZero?longToString(d,2):String.valueOf(d);
				diff %= 3600;
				d = diff / 60;
				String sm = m_LeadingZero?longToString(d,2):String.valueOf(d);
				d = diff % 60;
				String ss = m_LeadingZero?longToString(d,2):String.valueOf(d);
				// &d goes first; with the default "&dd" the first d is consumed and the second
				// stays as a literal letter, giving e.g. "1d 02:03:04".
				sOutputString = replaceString(m_FormatString,"&d", String.valueOf(dd));
				sOutputString = replaceString(sOutputString,"&h",sh);
				sOutputString = replaceString(sOutputString,"&m",sm);
				sOutputString = replaceString(sOutputString,"&s",ss);

				repaint();
				// An interrupted sleep is ignored and the loop simply starts its next pass.
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
			}
		}
	}

	public void destroy()
	{
	}

	public void init()
	{
		String param;

		param = getParameter("TargetDate");
		if (param != null) {
			m_TargetDate = param;
			try {
				// Date.parse throws IllegalArgumentException for text it cannot read, which
				// records the parse error.
				lTargetDateMs = Date.parse(m_TargetDate);
			} catch (IllegalArgumentException e) {
				sErrorMessage += sErrorParse;
			}
		}
		else
		{
			sErrorMessage += sErrorMissing;
		}

		param = getParameter("Font");
		if (param != null)
			m_Font = param;

		param = getParameter("FontStyle");
		if (param != null) {
			if (param.equalsIgnoreCase("bold"))
				m_FontStyle = Font.BOLD;
			else if (param.equalsIgnoreCase("italic"))
				m_FontStyle = Font.ITALIC;
			else if (param.equalsIgnoreCase("bolditalic"))
				m_FontStyle = Font.BOLD + Font.ITALIC;
		}

		param = getParameter("FontSize");
		if (param != null) {
			try {
				m_FontSize = Integer.parseInt(param);
			} catch (NumberFormatException e) {
				// A FontSize that isn't a number keeps the default size.
			}
		}
		
		// Built after the font parameters and before the metrics that sizing and vertical
		// centering need.
		fntAppFont = new Font( m_Font, m_FontStyle, m_FontSize );
		setFont( fntAppFont );
		fm = getFontMetrics( fntAppFont );
		iFontAscent = fm.getAscent();

		param = getParameter("FormatString");
		if (param != null)
			m_FormatString = param;

		param = getParameter("LeadingZero");
		if (param != null)
			m_LeadingZero = Boolean.valueOf(param).booleanValue();
		
		param = getParameter("Color");
		if (param != null)
			m_Color = param;
		// With no Color parameter the default name "black" is converted.
		coAppColor = stringToColor(m_Color);
		setForeground(coAppColor);

		param = getParameter("BgColor");
		if (param != null)
			m_BgColor = param;
		// A BgColor that is neither hex nor a known name falls back to the current background,
		// since setBackground runs only afterwards.
		coBgColor = stringToColor(m_BgColor);
		setBackground(coBgColor);
		
		param = getParameter("CountUp");
		if (param != null)
			m_CountUp = Boolean.valueOf(param).booleanValue();
		
		// Size comes from the raw format string plus a fixed margin, widened to hold an error text.
		int w = Math.max(fm.stringWidth(m_FormatString)+100, fm.stringWidth(sErrorMessage)+20);
		int h = fm.getHeight()+10;
		resize(w, h);
	} 


	public void paint(Graphics g) 
	{
		g.setFont(fntAppFont);
		if (sErrorMessage.length() == 0) {
			// The baseline at (height + ascent) / 2 centers the text vertically; e.g. height 30
			// and ascent 12 give y = 21.
			g.drawString( sOutputString, 10, ( size().height + iFontAscent ) / 2 );
		}
		else
		{
			g.drawString( sErrorMessage, 10, ( size().height + iFontAscent ) / 2 );
			// Halts the updating thread once the error is drawn, so the message stays on screen.
			stop();
		}
	}

	// Double-buffered drawing to avoid flicker
	public void update( Graphics g )
	{
		// The buffer is created again whenever the applet's size changes.
		if (offScreenImage == null || offScreenImage.getWidth(this) != size().width || offScreenImage.getHeight(this) != size().height)
			offScreenImage = createImage(size().width, size().height);
			// A graphics context is taken on every call and disposed after the buffer has been
			// copied.
			Graphics og = offScreenImage.getGraphics();
        
		og.setColor(coBgColor);
		og.fillRect(0, 0, size().width, size().height);
		og.setColor(coAppColor);

		// paint draws over the freshly filled buffer, which is then copied to the screen in one
		// step.
		paint(og);
		g.drawImage(offScreenImage, 0, 0, this);
		og.dispose();
	}
}
