/*
 * A menu widget that shows one line of text. When it is active, it draws sprite frames on both
 * sides of the items band. Its font and two colours depend on whether it is enabled and active.
 * The public constructors each look up a string by resource id and pass it to the private
 * constructor. That constructor strips escapes from the text and stores the position. Focusing it
 * is not a pure query, because an enabled item reports its stored position to HG.handleCommand.
 */
import javax.microedition.lcdui.Graphics;

public class BaseItem extends Widget {
 protected String text;
 protected int left;
 protected int top;
 protected int normalIndex = 1;
 protected int normalX = GameAssets.getPaletteColor( 16 );
 protected int normalY = GameAssets.getPaletteColor( 17 );
 protected int selectedIndex = 1;
 protected int selectedX = GameAssets.getPaletteColor( 19 );
 protected int selectedY = GameAssets.getPaletteColor( 20 );

 public BaseItem() {
  dirty = true;
 }

 public BaseItem( int key_id ) {
  // When only an id is given, x defaults to -1 and, through the next constructor, y defaults to 0.
  this( key_id, -1 );
 }

 public BaseItem( int key_id, int x ) {
  this( key_id, x, 0 );
 }

 public BaseItem( int key_id, int x, int y ) {
  this( GameAssets.getString( key_id ), x, y );
 }

 /**
  * Every id-based constructor ends here, so its text always goes through stripEscapes. The
  * no-argument constructor only marks the item dirty.
  */
 private BaseItem( String text, int x, int y ) {
  this();
  setText( text );
  setPosition( x, y );
 }

 public void setText( String text ) {
  this.text = GameAssets.stripEscapes( text );
 }

 public void setPosition( int x, int y ) {
  this.left = x;
  this.top = y;
 }

 public void onLayout() {
  height = GameAssets.getFontHeight( 0 ) + 10;
 }

 /**
  * When enabled, this passes left and top to HG.handleCommand and then returns true. When
  * disabled, it returns false without that call.
  */
 public boolean isFocusable() {
  if ( super.enabled ) {
   HG.handleCommand( left, top );
   return true;
  }
  return false;
 }

 public void paint( Graphics g ) {
  paintBorder( g );
  paintContent( g );
 }

 /**
  * A disabled item uses font 0 with palette colour 16 and 0. An active item uses the selected font
  * and colours (palette 19 and 20). Otherwise it uses the normal ones (palette 16 and 17).
  */
 protected void paintContent( Graphics g ) {
  int font_id = 0;
  int col1 = 0;
  int col2 = 0;
  if ( !super.enabled ) {
   col1 = GameAssets.getPaletteColor( 16 );
   col2 = 0;
  } else if ( isActive() ) {
   font_id = selectedIndex;
   col1 = selectedX;
   col2 = selectedY;
  } else {
   font_id = normalIndex;
   col1 = normalX;
   col2 = normalY;
  }
  drawText( g, font_id, col1, col2 );
 }

 protected void paintBorder( Graphics g ) {
  if ( isActive() ) {
   // The clip is widened to the whole screen so the side frames can draw outside the items band.
   // The setClip after the frames narrows it back to the band, keeping the current clip x and
   // width.
   g.setClip( 0, 0, GameAssets.screenWidth, GameAssets.screenHeight );
   GameAssets.drawSpriteFrame( g, owner.itemsLeft, MenuScreen.drawMidY, 8,
     0, 3 );
   GameAssets.drawSpriteFrame( g, owner.itemsRight, MenuScreen.drawMidY, 8,
     0, 3 );
   g.setClip( g.getClipX(), owner.itemsTop, g.getClipWidth(), owner.itemsHeight );
  }
 }

 protected void drawText( Graphics g, int font_id, int col1, int col2 ) {
  owner.drawText( g, text, 0, 3, font_id, col1, col2, isActive() );
 }
}
