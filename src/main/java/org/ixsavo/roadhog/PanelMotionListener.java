/*
 * Forwards both drags and plain pointer moves to MapDisplayPanel.mouseMove, so a dragged point,
 * the zoom rectangle and a division line in progress follow the pointer.
 */
package org.ixsavo.roadhog;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

class PanelMotionListener implements MouseMotionListener
{  
    private final MapAligner.MapDisplayPanel panel;
    
    PanelMotionListener(MapAligner.MapDisplayPanel _panel)
    {
        this.panel=_panel;
    }
    
    public void mouseDragged(MouseEvent e)
    {
        panel.mouseMove(e.getPoint());
    }
    
  public void mouseMoved(MouseEvent e)
  {
    panel.mouseMove(e.getPoint());
  }

}
