/*
 * Builds a Swing form that edits one Edge and the Journey along it, writing each change straight
 * into those objects as it is made, with no OK step. Combo boxes, flag checkboxes and the Swap and
 * Edit Vias buttons act through listeners. Text fields are committed when they lose focus, which
 * is turned into the same actionPerformed call. The two vertex combos read the shared vertex array
 * through VertexComboBoxModel. Each branch combo's model listens to its vertex combo and lists
 * that vertex's connectors.
 */
package org.ixsavo.roadhog;

import com.skynamics.lib.swing.NumEdit;
import com.skynamics.lib.swing.SimpleGridBag;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class EdgeEditor extends JPanel implements ActionListener, FocusListener
{
        /**
         * The edge and journey being edited; both are changed in place as the user works.
         */
        private Edge myEdge;
        private Journey myJourney;

	private JTextField roadName;
        private NumEdit length;

        private JComboBox from,to;

        private JComboBox fromBranch,toBranch;

        private ListDataListener ldl;
        /**
         * Vertices offered in both vertex combos; combo index i is vertex[i], so selected indexes
         * are used directly as array indexes.
         */
        private Vertex vertex[];

        private JLabel[] tflabel = new JLabel[6];
        private double[] matrix = new double[6];
        private NumberFormat nf = NumberFormat.getInstance();

	private JLabel fromToLabel;

	private JLabel mapNameLabel;
	private JLabel mapSizeLabel;
	private JLabel mapId;

        private JTextField journeyDesc;

        /** Holds one check box per flag, each named by its label. */
        private JPanel flagsPanel;

        public EdgeEditor(Edge edge,Journey journey,Vertex[] vertexlist)
        {
                super();

                setLayout(new SimpleGridBag());

                myEdge = edge;
                myJourney = journey;

                // Keeps the journey if it already runs the edge in reverse, from vertex[1] to
                // vertex[0]; otherwise it is reset to run from vertex[0] to vertex[1]. For
                // example, on edge A–B a journey from B to A stays as it is, while one from C to A
                // becomes A to B.
                if(myJourney.from != myEdge.vertex[1] || myJourney.to != myEdge.vertex[0])
                {
                        myJourney.from = myEdge.vertex[0];
                        myJourney.to = myEdge.vertex[1];
                }

                vertex = vertexlist;

		//////////////////////////////
		//  Edge Panel
		//////////////////////////////
		
		JPanel edgePanel = new JPanel();
		add(edgePanel,"x=0 y=1 f=h");
		edgePanel.setBorder(BorderFactory.createTitledBorder("Edge"));
		edgePanel.setLayout(new SimpleGridBag());

		edgePanel.add(new JLabel("Road:"),"a=w x=0 y=0 wy=.2 ir=5 wx=.3");

		roadName = new JTextField();
		edgePanel.add(roadName,"f=h wx=.7");

		roadName.addFocusListener(this);

		edgePanel.add(new JLabel("Length:"),"nl a=w wy=.2 ir=5");

		// The focus listener goes on the NumEdit itself rather than its spin panel, so focusLost's
		// source matches the length field in actionPerformed.
		edgePanel.add(new NumEdit.AddSpinPanel(length = new NumEdit()),"f=h");
                length.addFocusListener(this);

		flagsPanel = new JPanel();
		flagsPanel.setLayout(new SimpleGridBag());
		flagsPanel.setBorder(BorderFactory.createTitledBorder("Flags"));

		flagsPanel.add(new JCheckBox("Coastal"),"il=3 a=w wx=.5");
		flagsPanel.add(new JCheckBox("Single Trk"),"a=w wx=.5 ir=3");
		flagsPanel.add(new JCheckBox("Mountain"),"nl a=w il=3");
		flagsPanel.add(new JCheckBox("Dual C.W."),"a=w ir=3");
		flagsPanel.add(new JCheckBox("Private"),"nl a=w il=3");
		// Every checkbox reports to actionPerformed, which stores its label text as the flag
		// value, so these labels are the flag strings kept in the edge.
		for(int i=0; i<flagsPanel.getComponentCount(); i++)
			((JCheckBox)flagsPanel.getComponent(i)).addActionListener(this);

		edgePanel.add(flagsPanel,"nl w=2 wy=.6 f=b");

                JPanel fromPanel = new JPanel();
                fromPanel.setLayout(new SimpleGridBag());
                fromPanel.setBorder(BorderFactory.createTitledBorder("Connecting..."));
                fromPanel.add(from = new JComboBox(new VertexComboBoxModel()),"wx=.5 f=h i=5");
                fromPanel.add(new JLabel("->"));
                // The branch model registers itself as a listener on the from combo, so its
                // connector list follows whichever vertex is picked there.
                fromPanel.add(fromBranch = new JComboBox(new BranchComboBoxModel(from)),"wx=.5 f=h i=5");

                from.addActionListener(this);
                fromBranch.addActionListener(this);

                JPanel toPanel = new JPanel();
                toPanel.setLayout(new SimpleGridBag());
                toPanel.setBorder(BorderFactory.createTitledBorder("... and ..."));
                toPanel.add(to = new JComboBox(new VertexComboBoxModel()),"wx=.5 f=h i=5");
                toPanel.add(new JLabel("->"));
                toPanel.add(toBranch = new JComboBox(new BranchComboBoxModel(to)),"wx=.5 f=h i=5");

                to.addActionListener(this);
                toBranch.addActionListener(this);

		JButton editVias = new JButton("Edit Vias...");
		// One via a line; OK replaces the edge's vias with the non-empty lines, Cancel keeps them.
		editVias.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					JTextArea text = new JTextArea(8,30);
					for(int i=0; i<myEdge.via.size(); i++)
						text.append(myEdge.via.elementAt(i)+"\n");
					if(JOptionPane.showConfirmDialog(EdgeEditor.this,new JScrollPane(text),"Vias",
							JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
						return;
					// Reached only after OK; each line is trimmed, so the text "A", "", " B " on
					// three lines gives the vias A and B.
					myEdge.via.clear();
					StringTokenizer st = new StringTokenizer(text.getText(),"\n");
					while(st.hasMoreTokens())
					{
						String via = st.nextToken().trim();
						if(via.length() > 0)
							myEdge.via.add(via);
					}
				}
			});
		
		//  Construct the whole edge panel.
                edgePanel.add(fromPanel,"il=10 wx=1 f=h nl w=2");
                edgePanel.add(toPanel,"nl il=10 ib=5 wx=1 f=h w=2");
		edgePanel.add(editVias,"nl a=e w=2");
                add(edgePanel,"x=0 y=0 f=h wx=1 i=5");

		//////////////////////////////
		//  Journey panel
		//////////////////////////////
		
		JPanel journeyPanel = new JPanel();
		journeyPanel.setBorder(BorderFactory.createTitledBorder("Journey"));
		journeyPanel.setLayout(new SimpleGridBag());
		journeyPanel.add(new JLabel("Journey Id:"),"a=w il=5 ir=5");

		journeyPanel.add(new JLabel("Description:"),"nl a=w ir=5 il=5");

		journeyDesc = new JTextField();	
		journeyPanel.add(journeyDesc,"w=2 f=h wx=1 ir=5");
		journeyDesc.addFocusListener(this);
		// Only the English detail of the journey is shown and edited here.
		journeyDesc.setText(myJourney.getDetail("en"));

		journeyPanel.add(new JLabel("Direction:"),"nl a=w ir=5 il=5 wx=.1");
		journeyPanel.add(fromToLabel = new JLabel("(no start and destination selected)"),
				" il=5  f=h wx=.8 a=w");  

                updateJourney();

		
		JButton swap = new JButton("Swap");
		journeyPanel.add(swap,"nl a=e ir=5 wx=.8");

		swap.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// Reverses only the journey; the edge's vertices and connectors stay as they
					// are.
					Vertex temp = myJourney.from;
					myJourney.from = myJourney.to;
					myJourney.to = temp;
					updateJourney();
				}
			});

		add(journeyPanel,"nl f=h wx=1 il=5 ir=5");


		//////////////////////////////
		//  Map panel
		//////////////////////////////
		JPanel mapPanel = new JPanel();
		mapPanel.setBorder(BorderFactory.createTitledBorder("Map"));
		mapPanel.setLayout(new SimpleGridBag());

		mapPanel.add(new JLabel("Map Id:"),"il=5 a=w f=h wx=.2");
		mapPanel.add(mapId = new JLabel(""),"f=h wx=.8 ir=5");

		mapPanel.add(new JLabel("File:"),"il=5 nl a=w it=3 ib=3");
		mapPanel.add(mapNameLabel = new JLabel(""),"f=h it=3 ib=3");
		mapPanel.add(new JLabel("Size:"),"il=5 nl a=w it=3 ib=3");
		mapPanel.add(mapSizeLabel = new JLabel(""),"f=h it=3 ib=3");

		mapPanel.add(new JLabel("Transform:"),"nl a=nw il=5");
		mapPanel.add(new JLabel("FIXME"),"f=h ir=5");

		add(mapPanel,"nl f=h wx=1 i=5");
		// The constructor never calls updateEdge, so the road, length, vertex and flag controls
		// stay empty until setEdge or updateEdge is called.
		updateMap();

        }

        public void updateEdge()
        {
		roadName.setText(myEdge.road);
                length.setValue(myEdge.length);

		// Each vertex is selected before its branch. JComboBox.setSelectedItem fires the combo's
		// action event, which runs actionPerformed and the branch model's listener before
		// returning, so the branch list already belongs to that vertex when its connector is
		// chosen. Items are vertex ids, matching VertexComboBoxModel.
		from.setSelectedItem(myEdge.vertex[0].id);
		fromBranch.setSelectedItem(myEdge.connector[0]);

		to.setSelectedItem(myEdge.vertex[1].id);
		toBranch.setSelectedItem(myEdge.connector[1]);

		for(int i=0; i<flagsPanel.getComponentCount(); i++)
		{
			JCheckBox box = (JCheckBox)flagsPanel.getComponent(i);
			// A box is ticked only if its label is among the edge's flags; flags with no matching
			// box stay in the vector untouched.
			box.setSelected(myEdge.flags.contains(box.getText()));
		}
	}

	//FIXME: less capricious way to set edge parameters would be nice.
	public void focusLost(FocusEvent fe)
	{
		// Commits a text field by re-dispatching its loss of focus as an action from the same
		// source; the null command is never read.
		actionPerformed(new ActionEvent(fe.getSource(),0,null));
	}
	
	public void focusGained(FocusEvent fe)
	{
	}

	public void actionPerformed(ActionEvent ae)
	{
		// Events with no selection (index -1) are ignored. The journey end that sat on the old
		// vertex[0] moves to the new vertex: with edge A–B and journey B to A, picking C here
		// gives journey B to C.
		if(ae.getSource() == from && from.getSelectedIndex() >=0)
                {
			Vertex v = vertex[from.getSelectedIndex()];
			if(myJourney.to == myEdge.vertex[0])
                                myJourney.to = v;
			else
                                myJourney.from = v;
			// The branch of another vertex is dropped, in the edge and in its combo, until one of
			// this vertex is chosen.
			if(v != myEdge.vertex[0])
			{
				myEdge.connector[0] = null;
				fromBranch.setSelectedItem(null);
			}
			myEdge.vertex[0] = v;

			updateJourney();
		}
                else if(ae.getSource() == to && to.getSelectedIndex() >=0)
                {
			// Mirror of the from case for edge end 1: with edge A–B and journey A to B, picking C
			// here gives journey A to C.
			Vertex v = vertex[to.getSelectedIndex()];
			if(myJourney.from == myEdge.vertex[1])
                                myJourney.from = v;
			else
                                myJourney.to = v;
			if(v != myEdge.vertex[1])
			{
				myEdge.connector[1] = null;
				toBranch.setSelectedItem(null);
			}
			myEdge.vertex[1] = v;

			updateJourney();
		}
                else if(ae.getSource() == fromBranch && fromBranch.getSelectedIndex() >=0)
                {
                        // The model's selection starts null, and the combo fires when the vertex
                        // list changes, so an event with no branch selected is ignored.
                        myEdge.connector[0] = fromBranch.getSelectedItem().toString();
                }
                else if(ae.getSource() == toBranch && toBranch.getSelectedIndex() >=0)
                {
                        myEdge.connector[1] = toBranch.getSelectedItem().toString();
                }
                else if(ae.getSource() == journeyDesc)
                {
                        // journeyDesc, length and roadName are reached only through focusLost,
                        // since none of them is registered as an action listener.
                        myJourney.setDetail("en", journeyDesc.getText());
                }
                else if(ae.getSource() instanceof JCheckBox)
                {
                        // Removing before adding keeps one copy from this box: ticking Coastal on
                        // flags [] gives [Coastal], and unticking it gives []. Vector.remove drops
                        // only the first match.
                        JCheckBox box = (JCheckBox)ae.getSource();
                        myEdge.flags.remove(box.getText());
                        if(box.isSelected())
                                myEdge.flags.add(box.getText());
                }
                else if(ae.getSource() == length)
                {
                        myEdge.length = (int)length.getValue();
                }
                else if(ae.getSource() == roadName)
                {
                        myEdge.road = roadName.getText();
                }
        }

        /**
         * Replaces the vertex list and tells both vertex combos to reload it; the branch models
         * read the same array the next time their size is asked for.
         */
        public void setVertexArray(Vertex[] vertexlist)
        {
                vertex = vertexlist;

                fireChange();
        }

	public void updateMap()
	{
		// With no map, all three labels are blanked; a map with no size shows its file and id with
		// an empty size.
		if(myEdge.map == null)
		{
			mapNameLabel.setText("");
			mapSizeLabel.setText("");
			mapId.setText("");
		}
		else
		{
			mapNameLabel.setText(myEdge.map.filename);
			mapId.setText(myEdge.map.id);
			if(myEdge.map.size == null)
				mapSizeLabel.setText("");
			else	
				mapSizeLabel.setText(myEdge.map.size.width+" x "+myEdge.map.size.height);
		}

		// Marks the labels for re-layout, since their new text may need a different width.
		mapNameLabel.invalidate();
		mapSizeLabel.invalidate();
	}

	public void updateJourney()
	{
                // Leaves the label's earlier text, at first the placeholder, when either end is
                // unset.
                if(myJourney.from == null || myJourney.to == null)
                        return;

                fromToLabel.setText("From "+myJourney.from.name+" to "+myJourney.to.name);
		fromToLabel.repaint();
	}

        public void setEdge(Edge edge)
        {
                // Does not touch the journey; setJourney must be called as well if the journey
                // changes.
                myEdge = edge;

                updateMap();
                updateEdge();
        }

        public void setJourney(Journey journey)
        {
                // The constructor's direction rule is not applied to a journey set here.
                myJourney = journey;

		updateJourney();
		journeyDesc.setText(myJourney.getDetail("en"));
        }

	//////////////////////////////
        //  ListDataListener Vertex list handling.
	//////////////////////////////
        private void fireChange()
        {
                // Walks EdgeEditor's own listenerList, which VertexComboBoxModel fills, so both
                // vertex combos receive the change. EventListenerList stores class and listener
                // pairs, hence the step of two.
                Object[] listeners = listenerList.getListenerList();
                for(int i=listeners.length-2; i>=0; i-=2)
                {
                        if(listeners[i]==ListDataListener.class)
                        {
                                ((ListDataListener)listeners[i+1]).contentsChanged(new ListDataEvent(this,ListDataEvent.CONTENTS_CHANGED,0,vertex.length));
                        }
                }
        }

        /**
         * Holds only the selection; its listeners go into the enclosing EdgeEditor's listenerList
         * and its items are the ids of the shared vertex array.
         */
        private class VertexComboBoxModel implements ComboBoxModel
        {
                private Object selection;

                public Object getSelectedItem(){return selection;}
                public void setSelectedItem(Object o){selection = o;}
                public void addListDataListener(ListDataListener l){listenerList.add(ListDataListener.class,l);}
                public void removeListDataListener(ListDataListener l){listenerList.remove(ListDataListener.class,l);}
                public int getSize(){return vertex==null?0:vertex.length;}
                public Object getElementAt(int ind){return vertex[ind].id;}
        }

        private class BranchComboBoxModel implements ComboBoxModel, ActionListener
        {
        	private Object selection;
                private EventListenerList listenerList = new EventListenerList();
                /**
                 * Index into the vertex array of the vertex whose connectors are listed; it starts
                 * at 0, so the first vertex's connectors show before any vertex is chosen.
                 */
                private int selInd = 0;

                public BranchComboBoxModel(JComboBox box)
                {
                        box.addActionListener(this);
                }

                /**
                 * Runs when the watched vertex combo fires: records its selected index, then tells
                 * the branch combo to reload; an index of -1 empties the list through getSize.
                 */
                public void actionPerformed(ActionEvent ae)
                {
                        Object[] listeners = listenerList.getListenerList();
			selInd = ((JComboBox)(ae.getSource())).getSelectedIndex();
                        for(int i=listeners.length-2; i>=0; i-=2)
                        {
                                if(listeners[i]==ListDataListener.class)
                                {
                                        ((ListDataListener)listeners[i+1]).contentsChanged(new ListDataEvent(this,ListDataEvent.CONTENTS_CHANGED,0,0));
                                }
                        }
                }

                public Object getSelectedItem(){return selection;}
                public void setSelectedItem(Object o){selection = o;}
                public void addListDataListener(ListDataListener l){listenerList.add(ListDataListener.class,l);}
                public void removeListDataListener(ListDataListener l){listenerList.remove(ListDataListener.class,l);}
                public int getSize(){
                        // Returns zero for no vertex list or an index outside it, for example
                        // after a shorter list is set through setVertexArray.
                        if(vertex==null || selInd<0 || selInd>=vertex.length)
                                return 0;
                        return vertex[selInd].connector.length;
                }
                public Object getElementAt(int ind){return vertex[selInd].connector[ind];}
        }

}
