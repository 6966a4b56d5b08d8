/*
 * A check box form item built on TextItem that paints its caption next to one of two state images.
 * Every state change goes through setChecked. Once the item sits on a form, a change is first
 * offered to handleChange, which may refuse it or fill other fields. An accepted state then
 * enables or disables the widgets named in onNames and offNames.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CheckBoxItem extends TextItem
{

	public boolean checked;
	/**
	 * Names of widgets enabled while checked (onNames) or while unchecked (offNames), looked up on
	 * the owning form.
	 */
	public String[] onNames = null;
	public String[] offNames = null;

	public CheckBoxItem( String caption, boolean value, int x, int y )
	{
		super( caption, x, y, (byte) 0 );
		setChecked( value );
		focusable = true;
	}

	public void updateHeight()
	{
		if ( multiLine ) {
			super.updateHeight();
		} else {
			// Single-line height is the height of the checked-state image.
			Image image = Draw.loadImage( 21 );
			setContentHeight( image.getHeight() );
		}
	}

	public void applyItems()
	{
		if ( canvas != null ) {
			if ( offNames != null ) {
				for ( int i = 0; i < offNames.length; ++i )
					FormController.setWidgetEnabled( ( FormController ) canvas, offNames[ i ], !checked );
			}

			if ( onNames != null ) {
				for ( int i = 0; i < onNames.length; ++i )
					FormController.setWidgetEnabled( ( FormController ) canvas, onNames[ i ], checked );
			}
		}
	}

	public void setChecked( boolean checked )
	{
		// The form veto applies only to real changes; setting the same value skips it but still
		// reapplies the widget states.
		if ( canvas != null )
			if ( (this.checked != checked) && !handleChange( ( FormController ) canvas, key, checked ) )
				return;

		this.checked = checked;
		applyItems();
	}

	public static boolean handleChange( FormController c, String key, boolean checked )
	{
		switch ( c.getAction() ) {
		// Unchecking is always accepted; only checking can fill fields or be refused, and for
		// action 73 the refusal happens while no chat recipient is chosen.
		case 14:
			if ( checked ) {
				if ( key.compareTo( "chk_trailing" ) == 0 )
					FormController.setText( c, "e_stop", "20" );
			}
			break;

		case 16:
			if ( checked )
				FormController.setText( c, "ed", FormController.currentDate() );
			break;

		case 73:
			if ( checked && (FormController.chatRecipientId == 0) ) {
				FormController.showDialog(
						"Ошибка",
						"Перед отправкой личного сообщения необходимо выбрать," +
						" кому предназначено сообщение",
						"Ok", "", (byte) -1
				);
				return false;
			}
			break;
		}

		return true;
	}

	public void paint( Graphics g )
	{
		if ( !enabled )
			return;

		int px = getX(), py = getY();
		Image image = Draw.loadImage( checked ? 21 : 20 );

		// Centres the image vertically in the content area.
		py += ( getContentHeight() - image.getHeight() ) >> 1;
		int font = getFontSize();
		if ( alignment == 0 ) {
			// The image sits 7 px past the text, capped so it stays inside the content. With text
			// width 50, content width 100 and a 12 px image it goes at px+57, and the clip keeps
			// the text to 50 px.
			int x = Draw.stringWidth( text, font ) + 7;
			int max = getContentWidth() - image.getWidth();
			if ( x > max )
				x = max;

			Draw.drawImage( g, image, px + x, py, 20 );
			Draw.setClip( g, px, getY(), x - 7, getContentHeight() );
		} else if ( alignment == 1 ) {
			int x = Draw.stringWidth( text, font );
			int max = getContentWidth() - image.getWidth();
			if ( x > max )
				x = max;

			Draw.drawImage( g, image, px + ( getContentWidth() + x - image.getWidth() ) / 2, py, 20 );
			Draw.setClip( g, px, getY(), ( getContentWidth() + x - image.getWidth() ) / 2, getContentHeight() );


		} else { // RIGHT
			Draw.drawImage( g, image, px + getContentWidth() - 1, py, 24 );
			Draw.setClip( g, px, getY(), getContentWidth() - image.getWidth(), getContentHeight() );
		}

		if ( multiLine ) {
			// centered with larger spacing
			int offset = getContentHeight() - lines.size() * lineHeight;
			for ( int i = 0; i < lines.size(); ++i ) {
				int y = getY() + i * lineHeight + ( i + 1 ) * offset / ( 1 + lines.size() );

				if ( alignment == 0 )
					Draw.drawText( g, lines.elementAt( i ).toString(), px, y, 0, font );
				else if ( alignment == 2 )
					Draw.drawText( g, lines.elementAt( i ).toString(), px, y, 0, font );
				else if ( alignment == 1 )
					Draw.drawText( g, lines.elementAt( i ).toString(), px + ( getContentWidth() - image.getWidth() ) / 2, y, 1, font );
			}
		} else {
			int y = getY() + ( ( getContentHeight() - Draw.fontHeight( font ) ) >> 1 );
			if ( alignment == 0 )
				Draw.drawText( g, text, px, y, 0, font );
			else if ( alignment == 2 )
				Draw.drawText( g, text, px, y, 0, font );
			else if ( alignment == 1 )
				Draw.drawText( g, text, px + ( getContentWidth() - image.getWidth() ) / 2, y, 1, font );
		}
   }

	public boolean handleKey( int action, int keyCode )
	{
		// FIRE, LEFT and RIGHT all toggle the box.
		if ( (action == Canvas.FIRE) || (action == Canvas.LEFT) || (action == Canvas.RIGHT) ) {
			// Repaints at once and reports the key as consumed, so the parent handler does not
			// also see it.
			setChecked( !checked );
			Draw.repaint();
			return true;
		}

		return super.handleKey( action, keyCode );
	}

	public int getNavigationFlags()
	{
		return 12;
	}

}
