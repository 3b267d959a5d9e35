/*
 * Scrolls the map panel to both scrollbars' values whenever either moves, except while
 * MapDisplay.updateScrollbars is setting them itself.
 */
package org.ixsavo.roadhog;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class ScrollbarListener implements AdjustmentListener
{
  private final MapAligner.MapDisplay display;
  
  ScrollbarListener(MapAligner.MapDisplay _display)
  {
    this.display=_display;
  }
  
  public void adjustmentValueChanged(AdjustmentEvent e)
  { 
    if (!display.ignoreEvent)
      display.mdp.setOffset(display.hsb.getValue(), display.vsb.getValue());
  }
}
