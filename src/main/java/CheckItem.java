/*
 * A checked-state variant of the base menu item. Its position is fixed at x 13, and a checked item
 * refuses focus and opens another menu screen instead. Checked items swap the side sprite from
 * sprite 8, frame 0 to sprite 12, frame 2. They show those markers even when inactive, so the
 * checked state stays visible. Text colours follow the same enabled, active and normal rule as the
 * base item.
 */
import javax.microedition.lcdui.Graphics;

public final class CheckItem extends BaseItem {
 private boolean checked;

 public CheckItem() {
  this.dirty = true;
 }

 /**
  * Only a value of exactly 1 counts as checked; any other value leaves the item unchecked.
  */
 public CheckItem( int key_id, int y, int checked_val ) {
  this( GameAssets.getString( key_id ), y, checked_val == 1 );
  checked = checked_val == 1;
 }

 private CheckItem( String s, int y, boolean checked ) {
  this();
  setText( s );
  setPosition( 13, y );
  this.checked = checked;
 }

 public final void setText( String text ) {
  this.text = GameAssets.stripEscapes( text );
 }

 public final void setPosition( int x, int y ) {
  this.left = x;
  this.top = y;
 }

 public final void onLayout() {
  height = GameAssets.getFontHeight( 0 ) + 10;
 }

 /**
  * When enabled and unchecked, this reports left and top to HG.handleCommand and returns true.
  * When checked, it calls MenuScreen.createFromId(134, 1, -1, 1) and returns false. When disabled
  * and unchecked, it returns false with no call.
  */
 public final boolean isFocusable() {
  if ( ( ( Widget ) this ).enabled && !checked ) {
   HG.handleCommand( left, top );
   return true;
  }
  // a checked item is not selected again
  if ( checked ) {
   MenuScreen.createFromId( 134, 1, -1, 1 );
  }
  return false;
 }

 public final void paint( Graphics g ) {
  paintBorder( g );
  GameAssets.measureString( text, GameAssets.getFont( 0 ) );
  // Inactive checked items draw their markers here, clipped to the items band. Active ones get
  // them from paintBorder, so the markers are never drawn twice.
  if ( checked && !isActive() ) {
   g.setClip( 0, owner.itemsTop, GameAssets.screenWidth, owner.itemsHeight );
   GameAssets.drawSpriteFrame( g, owner.itemsLeft, MenuScreen.drawMidY, 12, 2, 3 );
   GameAssets.drawSpriteFrame( g, owner.itemsRight, MenuScreen.drawMidY, 12, 2, 3 );
   g.setClip( g.getClipX(), owner.itemsTop, g
     .getClipWidth(), owner.itemsHeight );
  }
  paintContent( g );
 }

 protected final void paintBorder( Graphics g ) {
  if ( isActive() ) {
   g.setClip( 0, 0, GameAssets.screenWidth, GameAssets.screenHeight );
   // A checked item uses sprite 12, frame 2. An unchecked one uses sprite 8, frame 0, matching the
   // base item.
   GameAssets.drawSpriteFrame( g, owner.itemsLeft, MenuScreen.drawMidY, checked ? 12 : 8,
     checked ? 2 : 0, 3 );
   GameAssets.drawSpriteFrame( g, owner.itemsRight, MenuScreen.drawMidY, checked ? 12 : 8,
     checked ? 2 : 0, 3 );
   g.setClip( g.getClipX(), owner.itemsTop, g.getClipWidth(),
     owner.itemsHeight );
  }
 }

 protected final void paintContent( Graphics g ) {
  int font_id = 0;
  int col1 = 0;
  int col2 = 0;
  if ( !enabled ) {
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

 protected final void drawText( Graphics g, int font_id, int col1, int col2 ) {
  owner.drawText( g, text, 0, 3, font_id, col1, col2, isActive() );
 }
}
