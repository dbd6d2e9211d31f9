/*
 * A slider menu item that holds an integer in minValue..maxValue, stored in a save byte when
 * slotId is not negative and otherwise in its own value field. Keys 3 and 4 move it by step, and a
 * tap maps the x position across the owner's item width onto the range; both go through setValue,
 * which clamps, stores, and for slots 4 and 5 sets a player parameter and resets the other slot's
 * save byte to its minimum. paint draws a percentage line and then a track, end marks and knob
 * below it.
 */
import javax.microedition.lcdui.Graphics;

public final class ListItem extends Widget {
   private byte slotId;
   private int minValue;
   private int maxValue;
   private int step;
   private int divisions;
   private int value;

   private ListItem() {
   }

   /**
    * With range 0..100, step 10 and divisions 0 gives divisions 10, while divisions 4 gives step
    * 25; when divisions is 0, step must not be 0.
    */
   public ListItem(byte slotId, int minValue, int maxValue, int step, int divisions) {
      this.dirty = true;
      // one of step and divisions is derived from the other
      if(divisions == 0) {
         divisions = (maxValue - minValue) / step;
      } else {
         step = (maxValue - minValue) / divisions;
      }

      this.slotId = slotId;
      this.minValue = minValue;
      this.maxValue = maxValue;
      this.step = step;
      this.divisions = divisions;
   }

   /**
    * One font line for the percentage label, a 10 pixel gap, and one font line for the track.
    */
   public final void onLayout() {
      this.height = GameAssets.getFontHeight(0);
      this.height += 10;
      this.height += GameAssets.getFontHeight(0);
   }

   /**
    * Key 3 lowers and key 4 raises by step, clamped to the range; other keys change nothing, and
    * the result is always false.
    */
   public final boolean handleKey(int key) {
      int current;
      if(this.slotId >= 0) {
         current = HG.getSaveByte(this.slotId);
      } else {
         current = this.value;
      }

      int updated = current;
      switch(key) {
      case 3:
         updated = current - this.step;
         if(updated < this.minValue) {
            updated = this.minValue;
         }
         break;
      case 4:
         updated = current + this.step;
         if(updated > this.maxValue) {
            updated = this.maxValue;
         }
      }

      // setValue runs only on a real change, so a clamped key at an end does not set the player
      // parameter or reset the linked slot.
      if(current != updated) {
         this.setValue(updated);
      }

      return false;
   }

   /**
    * With itemsLeft 20 and itemsWidth 200, a tap at x 133 gives 56 percent, 56 on a 0..100 range,
    * and 50 after snapping down to a step of 10.
    */
   public final boolean handleTap(int x, int y) {
      int percent = (x - this.owner.itemsLeft) * 100 / this.owner.itemsWidth;
      if(percent < 0) {
         percent = 0;
      } else if(percent > 100) {
         percent = 100;
      }

      int newValue = (this.maxValue - this.minValue) * percent / 100 + this.minValue;
      if(this.step > 1) {
         newValue = (newValue - this.minValue) / this.step * this.step + this.minValue;
      }

      this.setValue(newValue);
      return false;
   }

   /**
    * The value field is updated even when a save slot is used, though reads prefer the save byte.
    */
   private void setValue(int newValue) {
      if(newValue > this.maxValue) {
         newValue = this.maxValue;
      }

      if(newValue < this.minValue) {
         newValue = this.minValue;
      }

      this.value = newValue;
      if(this.slotId >= 0) {
         HG.setSaveByte(this.slotId, newValue);
         // slot whose item is reset to its minimum when this one changes
         int linkedSlot = -1;
         switch(this.slotId) {
         case 4:
            linkedSlot = 5;
            // The player parameter for slot 4 is 1 when the owner has saved page 0 and 2
            // otherwise.
            GameAssets.setPlayerParam(this.slotId, this.owner.hasSavedPage(0) ? 1 : 2);
            break;
         case 5:
            linkedSlot = 4;
            // All entries are stopped before slot 5 sets its player parameter to 12.
            GameAssets.stopAllEntries();
            GameAssets.setPlayerParam(this.slotId, 12);
         }

         // Only the save byte of the first ListItem holding the linked slot is reset; its value
         // field is left unchanged.
         if(linkedSlot != -1) {
            for(int i = 0; i < this.owner.itemCount; ++i) {
               if(this.owner.getItem(i) instanceof ListItem) {
                  ListItem other = (ListItem)this.owner.getItem(i);
                  if(other.slotId == linkedSlot) {
                     HG.setSaveByte(other.slotId, other.minValue);
                     break;
                  }
               }
            }

         }
      }
   }

   public final void paint(Graphics g) {
      MenuScreen.drawMidY = MenuScreen.drawY;
      // The percentage is taken across the range, from the save byte or the held value. Example:
      // byte 50 with range 0..100 draws "50%".
      int percent = ((this.slotId >= 0 ? HG.getSaveByte(this.slotId) : this.value) - this.minValue) * 100 / (this.maxValue - this.minValue);
      this.owner.drawCenteredLine(g, (new StringBuffer()).append(String.valueOf(percent)).append("%").toString(), 0, 17,
            this.isActive() ? 1 : 0,
            this.isActive() ? GameAssets.getPaletteColor(19) : GameAssets.getPaletteColor(16),
            GameAssets.getPaletteColor(20), MenuScreen.drawMidY);
      MenuScreen.drawY += GameAssets.getFontHeight(0);
      int height = GameAssets.getFontHeight(0);

      // slider track
      g.setColor(GameAssets.getPaletteColor(22));
      g.fillRect(this.owner.itemsLeft, MenuScreen.drawY + height / 2 - 1, this.owner.itemsWidth, 2);
      // end marks
      g.setColor(GameAssets.getPaletteColor(21));
      g.fillRect(this.owner.itemsLeft, MenuScreen.drawY, 2, height);
      g.setColor(GameAssets.getPaletteColor(21));
      g.fillRect(this.owner.itemsRight - 2, MenuScreen.drawY, 2, height);
      // knob
      int knobOffset = this.owner.itemsWidth * percent / 100;
      g.setColor(GameAssets.getPaletteColor(23));
      g.fillRect(this.owner.itemsLeft + knobOffset - 2, MenuScreen.drawY, 4, height);
   }
}
