/*
 * A single-line input field painted with border and edge images that edits its text in the
 * platform TextBox. FIRE copies the text into the TextBox and shows it. The save command sends the
 * edited string through validateText, which normalises it by the constraints and format chosen in
 * setInputMode and restores the old text when it does not parse. Accepted text is also passed to
 * the chat layout when the form's action is 73.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class TextInputScreen extends TextItem implements CommandListener
{

	/**
	 * The focusable images load when the class initialises; the unfocusable set loads on first use
	 * in setFocusable, which paint relies on.
	 */
	private static Image borderImage = Draw.loadImage( 34 );
	private static Image altBorderImage = null;

	private static Image edgeImage = Draw.loadImage( 36 );
	private static Image altEdgeImage = null;

	/**
	 * Edge colours are taken once per image and handed to paintIcons together with that image.
	 */
	private static int[] borderPixels = getEdgeColors( borderImage );
	private static int[] altBorderPixels = null;

	public short maxSize = 350;
	public int inputConstraints = TextField.ANY;
	public byte inputFormat = 0;
	public int minValue = Integer.MIN_VALUE, maxValue = Integer.MAX_VALUE;

	public Screen textBox = null;

	public void setText( String text )
	{
		// Text set from code gets the same check as edited text, so a rejected value leaves the
		// old text in place.
		validateText( text );
	}

	public void setFocusable( boolean isFocusable )
	{
		super.setFocusable( isFocusable );

		if ( !focusable ) {
			if ( altBorderImage == null ) {
				altBorderImage = Draw.loadImage( 35 );
				altEdgeImage = Draw.loadImage( 37 );
			}

			altBorderPixels = getEdgeColors( altBorderImage );
		}
	}

	public void syncTextBox()
	{
		if ( textBox == null )
			textBox = new TextBox( "", "", maxSize, inputConstraints );

		try {
			// Text is cut to the box's limit, so 400 characters in a 350 box keeps the first 350.
			// If this or setString fails, for example on null text or text that breaks the
			// constraints, the box is emptied.
			int max = ( ( TextBox ) textBox ).getMaxSize();
			( ( TextBox ) textBox ).setString( text.substring( 0, (( text.length() < max ) ? text.length() : max) ) );
		} catch ( Exception exception ) {
			( ( TextBox ) textBox ).setString("");
		}
	}

	public void setMaxSize( short maxSize )
	{
		this.maxSize = maxSize;
	}

	public void setMinValue( short minValue )
	{
		this.minValue = minValue;
	}

	public void setMaxValue( int maxValue )
	{
		this.maxValue = maxValue;
	}

	public void setInputMode( String mode )
	{
		// The mode sets two independent things: the TextBox constraint and the inputFormat used by
		// validateText. DATE, for example, keeps ANY constraints and sets format 1.
		if ( mode.compareTo( "NUMERIC" ) == 0 )
			inputConstraints = TextField.NUMERIC;
		else if ( mode.compareTo( "PASSWORD" ) == 0 )
			inputConstraints = TextField.PASSWORD;
		else if ( mode.compareTo( "DECIMAL" ) == 0 )
			inputConstraints = TextField.DECIMAL;
		else
			inputConstraints = TextField.ANY;

		if ( mode.compareTo( "DATE" ) == 0 )
			inputFormat = 1;
		else if ( mode.compareTo( "TIME" ) == 0 )
			inputFormat = 2;
		else if ( mode.compareTo( "FTIME" ) == 0 )         // с двоеточиями
			inputFormat = 3;
		else if ( mode.compareTo( "FTIMEMS" ) == 0 )         // с двоеточиями с точками для миллисекунд
			inputFormat = 4;
		else if ( mode.compareTo( "OUR_NUMERIC" ) == 0 )
			inputFormat = 5;
		else
			inputFormat = 0;

		// Existing text is revalidated under the new format and cleared if it fails.
		if ( inputFormat != 0 ) {
			if ( !validateText( text ) )
				text = "";
		}
	}

	public String getEditorText()
	{
		// Needs the TextBox built by syncTextBox; the cast assumes textBox is a TextBox.
		return ( ( TextBox )textBox ).getString();
	}

	public TextInputScreen( String caption, int x, int y )
	{
		super( caption, x, y );
		focusable = true;
	}

	public void updateHeight()
	{
		setContentHeight( 0 + borderImage.getHeight() + 0 );
	}

	public void paint( Graphics g )
	{
		// draw field background
		int x = getX(), y = getY();
		Image iborder, iedge;
		int[] colors;

		if ( focusable ) {
			iborder = borderImage;
			iedge = edgeImage;
			colors = borderPixels;
		}
		else {
			iborder = altBorderImage;
			iedge = altEdgeImage;
			colors = altBorderPixels;
		}

		paintIcons( g, x + 0, y + 0, getContentWidth() - 0 - 1, iborder, iedge, colors );
		// The clip leaves out the one-pixel frame and the right edge image, so text cannot
		// overdraw them.
		Draw.setClip( g, x + 0 + 1 + 0, y + 0 + 1 + 0, getContentWidth() - 0 - iedge.getWidth() - 0, getContentHeight() - 0 - 2 - 0, false );

		// draw field text
		applyTextColor( g );

		String shownText = "";
		if ( text != null ) {
			// Passwords show one '*' per character; null text paints as empty.
			if ( inputConstraints == TextField.PASSWORD )
				for ( int i = 0; i < text.length(); ++i )
					shownText += '*';
			else
				shownText = text;
		}

		int font = getFontSize();

		int py = y + ( (getContentHeight() - Draw.fontHeight(font)) >> 1 );
		if ( alignment == 0 )
			Draw.drawText( g, shownText, x + 0 + iborder.getWidth(), py, 0, font );
		else if ( alignment == 2 )
			Draw.drawText( g, shownText, x + getContentWidth() - 0 - iedge.getWidth(), py, 2, font );
		else if ( alignment == 1 )
			Draw.drawText( g, shownText, x + ( getContentWidth() >> 1 ), py, 1, font );
	}

	public boolean handleKey( int action, int keyCode )
	{
		// FIRE opens the native TextBox editor with the current text, and the save command
		// reports back to this item.
		if ( ( action == Canvas.FIRE ) ) {
			syncTextBox();

			// The save command has type OK, the only type commandAction validates; any other
			// command just goes back.
			Command saveCommand = new Command( "Запомнить", Command.OK, 1 );
			textBox.addCommand( saveCommand );
			textBox.setCommandListener( this );
			Draw.show( textBox );

			return true;
		}
		return super.handleKey( action, keyCode );
	}

	public boolean validateText( String text )
	{
		// oldText is put back whenever parsing fails, so a false return leaves the field
		// unchanged.
		final String oldText = this.text;
		this.text = text;

		if ( inputConstraints == TextField.NUMERIC ) {
			try {
				// Empty input counts as 0, and values outside minValue..maxValue are clamped
				// rather than refused; with limits 1..100, "250" becomes "100" and true is
				// returned.
				if ( this.text.length() < 1 )
					this.text = "0";

				int val = Integer.parseInt( this.text );
				if ( val < minValue )
					this.text = String.valueOf( minValue );
				if ( val > maxValue )
					this.text = String.valueOf( maxValue );
			} catch ( NumberFormatException e ) {
				this.text = oldText;
				return false;
			}
		}

		if ( inputConstraints == TextField.DECIMAL ) {
			try {
				if ( this.text.length() < 1 )
					this.text = "0";

				float val = Float.parseFloat( this.text );
				// Decimal values are compared as floats, but an out-of-range value is replaced by
				// the integer bound.
				if ( val < minValue )
					this.text = String.valueOf( minValue );
				if ( val > maxValue )
					this.text = String.valueOf( maxValue );
			} catch ( NumberFormatException e ) {
				this.text = oldText;
				return false;
			}
		}

		// Format 5 accepts only the digits 0 to 9, so an empty text passes.
		if ( inputFormat == 5 ) {
			for ( int i = 0; i < this.text.length(); ++i )
				if ( ( this.text.charAt( i ) < '0' ) || ( this.text.charAt( i ) > '9' ) ) {
					this.text = oldText;
					return false;
				}
		} else if ( inputFormat == 1 ) {
			// парсинг даты
			this.text = this.text.replace( '.' , '-' );
			// Dots, commas and both kinds of slash all become '-' before the date is parsed and
			// rewritten by formatDate.
			this.text = this.text.replace( ',' , '-' );
			this.text = this.text.replace( '/' , '-' );
			this.text = this.text.replace( '\\' , '-' );
			int[] date = FormController.parseDate( this.text );
			if ( date == null ) {
				this.text = oldText;
				return false;
			} else {
				this.text = FormController.formatDate( date[ 0 ], date[ 1 ], date[ 2 ] );
			}
		} else if ( inputFormat == 2 ) {
			// парсинг времени
			this.text = this.text.replace( '-' , ':' );
			int[] time = FormController.parseTime( this.text );
			if ( time == null ) {
				this.text = oldText;
				return false;
			} else {
				// Hours and minutes are zero-padded to two digits, so 9 and 5 give "09:05".
				this.text =
					( ( time[ 0 ] < 10 ) ? "0" : "" ) + time[ 0 ] + ":" +
					( ( time[ 1 ] < 10 ) ? "0" : "" ) + time[ 1 ];
			}
		} else if ( inputFormat == 3 ) {
			// парсинг времени
			this.text = this.text.replace( '-', ':' );
			int[] time = FormController.parseTimeWithSeconds( this.text );
			if ( time == null ) {
				this.text = oldText;
				return false;
			} else {
				this.text =
					( ( time[ 0 ] < 10 ) ? "0" : "" ) + time[ 0 ] + ":" +
					( ( time[ 1 ] < 10 ) ? "0" : "" ) + time[ 1 ] + ":" +
					( ( time[ 2 ] < 10 ) ? "0" : "" ) + time[ 2 ];
			}
		} else if (inputFormat == 4) {
			// парсинг времени
			this.text = this.text.replace( '-', ':' );
			int[] time = FormController.parseTimeWithSeconds( this.text );
			if ( time == null ) {
				this.text = oldText;
				return false;
			} else {
				this.text =
					( ( time[ 0 ] < 10 ) ? "0" : "" ) + time[ 0 ] + ":" +
					( ( time[ 1 ] < 10 ) ? "0" : "" ) + time[ 1 ] + ":" +
					( ( time[ 2 ] < 10 ) ? "0" : "" ) + time[ 2 ];
				// Milliseconds are padded to three digits: 7 gives ".007" and 45 gives ".045".
				this.text = this.text + "." +
					( ( time[ 3 ] < 10 ) ? "0" : "" ) +
					( ( time[ 3 ] < 100 ) ? "0" : "" ) + time[ 3 ];
			}
		}

		return true;
	}

	public void commandAction( Command c, Displayable d )
	{
		// Any other command, or a missing box, just returns to the previous screen; an invalid
		// edit also returns but keeps the old text.
		if ( (c.getCommandType() == Command.OK) && (textBox != null) ) {
			if ( validateText( getEditorText() ) ) {
				if ( canvas != null ) {
					FormController form = (FormController) canvas;

					if ( form.getAction() == 73 ) {
						FormController.chatInput = getText();
						// The flag tells updateChatLayout whether the accepted chat text is empty.
						FormController.updateChatLayout( form, text.length() < 1);
					}
				}
			}

			// The editor is dropped so the next FIRE rebuilds it from the item's text.
			textBox = null;
		}

		Draw.back();
	}

}
