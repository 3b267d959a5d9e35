/*
 * Passes presses, releases and exits on the map panel to MapDisplayPanel. A press reports the
 * right button as rightClick and the middle button as the flag the panel calls shiftPressed, which
 * zooms out to scale 1.
 */
package org.ixsavo.roadhog;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

class PanelMouseListener implements MouseListener
{
    private final MapAligner.MapDisplayPanel panel;
    
    PanelMouseListener(MapAligner.MapDisplayPanel _panel)
    {
        this.panel=_panel;
    }
    
    public void mouseClicked(MouseEvent e) { }
    
    public void mouseEntered(MouseEvent e) { }
    
    public void mouseExited(MouseEvent e)
    {
        panel.mouseExit();
    }
    
  public void mousePressed(MouseEvent e)
  {    
    panel.mousePress(e.getPoint(), (e.getModifiers()&MouseEvent.BUTTON3_MASK)>0, (e.getModifiers()&MouseEvent.BUTTON2_MASK)>0);
  }
    
  public void mouseReleased(MouseEvent e)
  {    
    panel.mouseRelease(e.getPoint());
  }
}
