/*
 * Loads a list of screen points from a text resource and paints rows of charges along them over a
 * circuit picture, which is shown as the icon of a background label. The Swing frame built in main
 * wires its buttons to small listener classes that change shared state: _simulationState (0
 * hidden, 1 drawn but frozen, 2 moving), offset, _simultaneous and the static display flags. Each
 * paint call draws the charges at the current offset and, while moving, advances offset by 3, so
 * the animation only moves forward as often as the panel is repainted. Once offset reaches 444 the
 * light flag is raised and a later paint swaps in the light-on image.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.WindowConstants;

/**
 * Animates charges moving along a circuit drawn on a background image,
 * switching the pictured light on once the charges have travelled far enough.
 */
public class CyclicModel
        extends JPanel {

    // Resource holding the "x,y;" points along which the charges are drawn
    private static final String
            POINTS_FILE = "src/points.txt";

    /**
     * getResource resolves this relative name against the package of CyclicModel, so the image
     * must be reachable there as a class resource.
     */
    private static final ImageIcon ICON_ON =
            new ImageIcon(
                    CyclicModel.class.getResource("src/cyclicon.jpg"));

    private static final ImageIcon ICON_OFF =
            new ImageIcon(
                    CyclicModel.class.getResource("src/cyclicoff.jpg"));
    /**
     * Static, so shared by every CyclicModel instance; protons and filled are set by the
     * radio-button listeners, lighton and changelight by paint, reset, stop and the constructor.
     */
    private static boolean protons = false,
            lighton = false,
            changelight = false,
            filled = true;

    /**
     * Path positions in file order; the charge for step k is drawn at _points[k], so any index at
     * or beyond the length is skipped rather than drawn.
     */
    private final Point[] _points;
    private final JLabel _backgroundLabel;
    private int _simulationState = 0;
    /**
     * When true, stop freezes the charges in place (state 1) instead of hiding them (state 0).
     */
    private boolean _simultaneous;
    /**
     * Index into _points of the leading charge; paint draws further charges every 10 points behind
     * it.
     */
    private int offset = 0;

    /**
     * lighton is cleared before setLight so a new panel starts with the off image. A failed read
     * is rethrown unchecked because no points means nothing can be painted. The final stop leaves
     * _simulationState at 0, since _simultaneous is still false here.
     */
    public CyclicModel() {
        lighton = false;
        _backgroundLabel = new JLabel();
        setLight();
        _backgroundLabel.setBorder(null);
        add(_backgroundLabel);
        setBorder(null);
        try {
            _points = parsePoints();
        } catch (IOException ex) {
            throw new RuntimeException("Error reading points file: " + ex.getMessage());
        }
        stop();
    }

    /**
     * Builds the window with the panel in the centre and a 5-by-3 grid of labels, radio buttons
     * and buttons below it, each control using a listener from the panel's factory methods.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation
                (WindowConstants.EXIT_ON_CLOSE);

        CyclicModel model = new CyclicModel();

        frame.setTitle(
                "Cyclic Models for Simple Circuits");
        frame.getContentPane().setLayout(
                new BorderLayout());
        frame.setBackground(Color.gray);
        frame.setSize(490, 610);
        frame.getContentPane().add(model, BorderLayout.CENTER);
        JPanel buttonPanel =
                new JPanel(
                        new java.awt.GridLayout(5, 3));
        JButton startButton = new JButton("Start");
        startButton.addActionListener
                (model.cyclicStartFactory());
        JButton stopButton = new JButton("Stop");
        stopButton.addActionListener
                (model.cyclicStopFactory());
        JButton resetButton = new JButton("Reset");
        resetButton.addActionListener
                (model.cyclicResetFactory());
        JButton quitButton = new JButton("Quit");
        quitButton.addActionListener
                (new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        System.exit(0);
                    }
                });

        JRadioButton simultaneousButton = new JRadioButton("Simultaneous");
        simultaneousButton.addActionListener(
                model.cyclicSimultaneousFactory());
        JRadioButton sequentialButton = new JRadioButton("Sequential");
        sequentialButton.addActionListener(
                model.cyclicSequentialFactory());
        // The initial selections (sequential, protons off, filled on) match the starting values of
        // _simultaneous, protons and filled.
        sequentialButton.setSelected(true);
        //now the reset must also adjust radiobutton back to sequential
        resetButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        sequentialButton.setSelected(true);
                    }
                });
        // Grouping makes each pair of radio buttons mutually exclusive; the proton and filled
        // pairs are grouped the same way below.
        ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(sequentialButton);
        modeGroup.add(simultaneousButton);
        JRadioButton onProtonButton = new JRadioButton("On");
        onProtonButton.addActionListener(
                model.cyclicProtonFactory(true));
        JRadioButton offProtonButton = new JRadioButton("Off");
        offProtonButton.addActionListener(
                model.cyclicProtonFactory(false));
        offProtonButton.setSelected(true);
        ButtonGroup protonGroup = new ButtonGroup();
        protonGroup.add(onProtonButton);
        protonGroup.add(offProtonButton);
        JRadioButton onFilledButton = new JRadioButton("On");
        onFilledButton.addActionListener(
                model.cyclicFilledFactory(true));
        JRadioButton offFilledButton = new JRadioButton("Off");
        offFilledButton.addActionListener(
                model.cyclicFilledFactory(false));
        onFilledButton.setSelected(true);
        ButtonGroup filledGroup = new ButtonGroup();
        filledGroup.add(onFilledButton);
        filledGroup.add(offFilledButton);

        buttonPanel.add(new Label("Mode:"));
        buttonPanel.add(sequentialButton);
        buttonPanel.add(simultaneousButton);
        buttonPanel.add(new Label("Protons:"));
        buttonPanel.add(onProtonButton);
        buttonPanel.add(offProtonButton);
        buttonPanel.add(new Label("Filled:"));
        buttonPanel.add(onFilledButton);
        buttonPanel.add(offFilledButton);
        buttonPanel.add(startButton);
        buttonPanel.add(stopButton);
        buttonPanel.add(resetButton);
        buttonPanel.add(quitButton);

        frame.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        frame.show();
    }

    /**
     * Reads one character at a time: whitespace is dropped, other characters collect in strBuff, a
     * comma turns them into x and a semicolon into y, completing a point. For example "10,20;
     * 11,21" yields (10,20) and (11,21). A semicolon with no x before it throws
     * IllegalStateException, and a field Integer.valueOf cannot parse, including an empty one,
     * throws NumberFormatException.
     */
    private static Point[] parsePoints()
            throws IOException {
        List<Point> pointList = new ArrayList<>();
        try (Reader in =
                new InputStreamReader(
                        CyclicModel.class.getResourceAsStream(POINTS_FILE))) {
            StringBuffer strBuff = new StringBuffer();
            Integer xVal = null;
            Integer yVal = null;
            for (int next = in.read(); next > -1; next = in.read()) {
                char nextChar = (char) next;
                if (Character.isWhitespace(nextChar)) {
                    // ignore it
                    continue;
                } else
                    switch (nextChar) {
                        case ';': {
                            if (xVal == null) {
                                throw new IllegalStateException("X not set.");
                            }
                            yVal = Integer.valueOf(strBuff.toString());
                            strBuff.delete(0, strBuff.length());
                            pointList.add(
                                    new Point(xVal.intValue(), yVal.intValue()));
                            xVal = null;
                            yVal = null;
                            break;
                        }
                        case ',': {
                            xVal = Integer.valueOf(strBuff.toString());
                            strBuff.delete(0, strBuff.length());
                            yVal = null;
                            break;
                        }
                        default: {
                            strBuff.append(nextChar);
                        }
                    }
            }
            // Accepts a final pair with no closing semicolon; a leftover number with no comma before
            // it is rejected.
            if (strBuff.length() > 0) {
                if (xVal == null) {
                    throw new IllegalStateException("Input improperly terminated.");
                }
                yVal = Integer.valueOf(strBuff.toString());
                pointList.add(new Point(xVal.intValue(), yVal.intValue()));
            }
        }
        // Only reports, never rejects: consecutive points more than 2.5 pixels apart are printed,
        // e.g. (0,0) then (3,0) gives delta 3 and prints "3 pixel difference between (3,0) and
        // (0,0).".
        Point previousPoint = null;
        for (int i = 0, len = pointList.size(); i < len; i++) {
            Point myPoint = pointList.get(i);
            if (previousPoint != null) {
                // sanity checking:
                double delta =
                        Math.sqrt(
                                Math.pow(myPoint.getX() - previousPoint.getX(), 2) +
                                        Math.pow(myPoint.getY() - previousPoint.getY(), 2));
                if (delta > 2.5) {
                    System.out.println(
                            Long.toString(Math.round(delta)) +
                                    " pixel difference between (" +
                                    (int) myPoint.getX() + "," + (int) myPoint.getY() +
                                    ") and (" +
                                    (int) previousPoint.getX() + "," + (int) previousPoint.getY() +
                                    ").");
                }
            }
            previousPoint = myPoint;
        }
        return pointList.toArray(new Point[pointList.size()]);
    }

    /**
     * Each factory returns a new inner listener bound to this panel, so its clicks act on this
     * instance's state.
     */
    public CyclicStart cyclicStartFactory() {
        return new CyclicStart();
    }

    public CyclicStop cyclicStopFactory() {
        return new CyclicStop();
    }

    public CyclicReset cyclicResetFactory() {
        return new CyclicReset();
    }

    public CyclicProton cyclicProtonFactory(boolean on) {
        return new CyclicProton(on);
    }

    public CyclicFilled cyclicFilledFactory(boolean on) {
        return new CyclicFilled(on);
    }

    public CyclicSimultaneous cyclicSimultaneousFactory() {
        return new CyclicSimultaneous();
    }

    public CyclicSequential cyclicSequentialFactory() {
        return new CyclicSequential();
    }

    /**
     * Stops, rewinds to offset 0, shows the off image and repaints. Its callers all run it
     * outside simultaneous mode, so stop hides the charges (state 0).
     */
    private void doReset() {
        stop();
        resetOffset();
        lighton = false;
        setLight();
        repaint();
    }

    /**
     * Worked example: with offset 25 the loop runs n = 0, 1, 2 and draws charges at indices 25, 15
     * and 5; the n = 1 charge is a '+' only when protons is on. Each charge is a '+' or '-' at its
     * point with an 8-pixel circle around it, filled or outlined per the filled flag.
     */
    public void paint(Graphics g) {
        super.paint(g);
        if (_simulationState == 1 || _simulationState == 2) { // enter only if simulation started: set by buttons
            if (_simulationState == 2) { // turn on light if not on yet
                // The icon is applied one paint after the flag is set; resetOffset sets
                // changelight so the off image is restored on the first moving paint after a
                // reset.
                if (changelight) {
                    setLight();
                    changelight = false;
                }
                // Once the leading index reaches 444 the light is marked on. The check repeats on
                // every later paint, so setLight runs again on each following one.
                if (offset >= 444) {
                    lighton = true;
                    changelight = true;
                }
            }
            setFont(new Font("Courier", Font.BOLD, 8));
            g.setColor(Color.red);
            for (int n = 0, j = 10; n <= offset / j; n++) {
                // Indices past the last point are skipped, so as offset outgrows the path only the
                // trailing charges still inside it are drawn, and in the end none.
                if (offset - j * n < _points.length) {
                    // every other charge is drawn as a proton when protons are on
                    if (n % 2 == 1 && protons) {
                        g.setColor(Color.red);
                        Point p = _points[offset - j * n];
                        g.drawString("+", p.x, p.y);
                        if (filled)
                            g.fillOval(p.x - 2, p.y - 7, 8, 8);
                        else
                            g.drawOval(p.x - 2, p.y - 7, 8, 8);
                    } else {

                        g.setColor(Color.black);
                        Point p = _points[offset - j * n];
                        g.drawString("-", p.x, p.y);
                        if (filled)
                            g.fillOval(p.x - 2, p.y - 7, 8, 8);
                        else
                            g.drawOval(p.x - 2, p.y - 7, 8, 8);
                    }
                }
            }
            // Only state 2 moves the charges, by 3 points per paint.
            if (_simulationState != 1) offset += 3; // this increments electron positions
        }
    }

    /**
     * changelight makes the next moving paint re-apply the icon, which lighton now sets to off.
     */
    public void resetOffset() {
        offset = 0;
        lighton = false;
        changelight = true;
    }

    private void setLight() {
        _backgroundLabel.setIcon(lighton ? ICON_ON : ICON_OFF);
    }

    /**
     * Places the leading charge at index 900, so with the 10-point spacing charges sit at 900, 890
     * and on down to 0 at once, each drawn if it falls inside _points.
     */
    private void setSimultaneous() {
        offset = 900;
        _simultaneous = true;
    }

    public void start() {
        _simulationState = 2;
    }

    /**
     * Simultaneous mode freezes the charges (state 1) so the pattern stays visible; otherwise they
     * are hidden (state 0).
     */
    public void stop() {
        if (_simultaneous) {
            _simulationState = 1;
        } else {
            _simulationState = 0;
        }
    }

    /**
     * Repaints at once so the first moving frame is drawn.
     */
    class CyclicStart
            implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            start();
            repaint();
        }
    }

    /**
     * Holds which choice this button stands for and copies it into the shared protons flag when
     * clicked.
     */
    class CyclicProton
            implements ActionListener {
        boolean _protonsOn = false;

        public CyclicProton(boolean on) {
            _protonsOn = on;
        }

        public void actionPerformed(ActionEvent e) {
            protons = _protonsOn;
            repaint();
        }
    }

    /**
     * Holds which choice this button stands for and copies it into the shared filled flag when
     * clicked.
     */
    class CyclicFilled
            implements ActionListener {
        boolean _filled = false;

        public CyclicFilled(boolean on) {
            _filled = on;
        }

        public void actionPerformed(ActionEvent e) {
            filled = _filled;
            repaint();
        }
    }

    /**
     * Jumps to offset 900 and freezes the charges in state 1; the light is forced off only if the
     * panel was idle, so a light already on stays shown.
     */
    class CyclicSimultaneous
            implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            setSimultaneous();
            if (_simulationState == 0) {
                lighton = false;
                setLight();
            }
            _simulationState = 1;
            repaint();
        }
    }

    /**
     * Leaves simultaneous mode first so the stop inside doReset hides the charges (state 0).
     */
    class CyclicSequential
            implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            _simultaneous = false;
            doReset();
        }
    }

    /**
     * Returns to sequential mode, as the Sequential button main reselects, so the stop inside
     * doReset hides the charges (state 0).
     */
    class CyclicReset
            implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            _simultaneous = false;
            doReset();
        }
    }

    /**
     * In sequential mode the run is also rewound; in both modes the off image is shown.
     */
    class CyclicStop
            implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            stop();
            if (!_simultaneous) doReset();
            lighton = false;
            setLight();
            repaint();
        }
    }

}
