/*
 * Tests CyclicModel by firing the ActionListeners its factory methods return, then painting it
 * into a fresh transparent 500x500 image and checking pixels. The checked pixels sit at charge
 * centres computed from POINTS, and the picture shown is read from the description of the label's
 * icon. The tests treat each paint after start as one animation step, so the number of paint calls
 * between fire calls decides which frame a check sees. The parsePoints test loads a second copy of
 * CyclicModel through its own class loader, which finds a points file written into a temporary
 * folder.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives CyclicModel through the listeners that main wires to its controls and reads the charges
 * off a paint into a transparent image: the panel is never laid out, so only the charges land on
 * it. A charge drawn for point p is an 8-pixel circle centred at (p.x + 2, p.y - 3).
 */
public class CyclicModelTest {

    /**
     * ARGB ints as getRGB returns them; NONE is a fully transparent pixel, meaning nothing was
     * drawn there on a TYPE_INT_ARGB image.
     */
    private static final int BLACK = 0xFF000000, RED = 0xFFFF0000, NONE = 0;
    /**
     * Path indexes used by centre and assertChargesEvery10From, read once from the src/points.txt
     * resource beside CyclicModel.
     */
    private static final Point[] POINTS = shippedPoints();

    /**
     * JUnit creates a new folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadsThePathFromTheShippedResourcesQuietly() {
        // System.out is captured and restored in finally, so later tests print normally even if
        // the constructor throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        CyclicModel model;
        try {
            model = new CyclicModel();
        } finally {
            System.setOut(out);
        }
        assertEquals("", printed.toString());
        // Index 900 is read below, so the path needs at least 901 points.
        assertTrue(POINTS.length >= 901);
        assertPicture(model, "cyclicoff.jpg");
        assertBlank(paint(model));
    }

    @Test
    public void startSendsChargesTenPointsApartAndLightsTheBulbAt444() {
        CyclicModel model = new CyclicModel();
        fire(model.cyclicFilledFactory(true));
        fire(model.cyclicProtonFactory(false));
        fire(model.cyclicStartFactory());
        for (int i = 0; i < 100; i++) paint(model);
        BufferedImage image = paint(model); // the 101st paint draws the leading charge at 300
        assertChargesEvery10From(image, 300);
        // Nothing is drawn ahead of the leading charge.
        assertEquals(NONE, centre(image, 310));
        for (int i = 0; i < 47; i++) paint(model);
        paint(model); // leading index 444 raises the flag
        // The flag raised on paint 149 changes the picture only on the next paint.
        assertPicture(model, "cyclicoff.jpg");
        paint(model);
        assertPicture(model, "cyclicon.jpg");
    }

    @Test
    public void stopHidesAndRewindsSequentialButFreezesSimultaneous() {
        CyclicModel model = new CyclicModel();
        fire(model.cyclicFilledFactory(true));
        fire(model.cyclicStartFactory());
        for (int i = 0; i < 150; i++) paint(model);
        assertPicture(model, "cyclicon.jpg");
        fire(model.cyclicStopFactory());
        assertPicture(model, "cyclicoff.jpg");
        // After stop in sequential mode nothing is drawn; the start that follows begins again from
        // index 0 with a single charge.
        assertBlank(paint(model));
        fire(model.cyclicStartFactory());
        BufferedImage image = paint(model);
        assertEquals(BLACK, centre(image, 0));
        assertEquals(NONE, centre(image, 10));

        model = new CyclicModel();
        fire(model.cyclicSimultaneousFactory());
        fire(model.cyclicStartFactory());
        paint(model);
        paint(model);
        assertPicture(model, "cyclicon.jpg");
        fire(model.cyclicStopFactory());
        assertPicture(model, "cyclicoff.jpg");
        image = paint(model);
        // In simultaneous mode stop leaves the charges where they were, and further paints do not
        // move them.
        assertEquals(BLACK, centre(image, 896));
        assertTrue("the charges moved", pixelsEqual(image, paint(model)));
    }

    @Test
    public void resetRewindsToSequentialModeAndShowsTheOffPicture() {
        CyclicModel model = new CyclicModel();
        fire(model.cyclicFilledFactory(true));
        fire(model.cyclicSimultaneousFactory());
        fire(model.cyclicStartFactory());
        paint(model);
        paint(model);
        assertPicture(model, "cyclicon.jpg");
        fire(model.cyclicResetFactory());
        assertPicture(model, "cyclicoff.jpg");
        // Reset also leaves simultaneous mode, so the next paint draws nothing, as in a fresh
        // sequential model.
        assertBlank(paint(model)); // sequential mode hides the charges
        fire(model.cyclicStartFactory());
        BufferedImage image = paint(model);
        assertEquals(BLACK, centre(image, 0));
        assertEquals(NONE, centre(image, 10));
    }

    @Test
    public void simultaneousLinesTheWholeWireUntilStartAndSequentialResets() {
        CyclicModel model = new CyclicModel();
        fire(model.cyclicFilledFactory(true));
        fire(model.cyclicProtonFactory(false));
        fire(model.cyclicSimultaneousFactory());
        // Before start, simultaneous mode draws charges at 900, 890, and so on down to 0, and
        // paints do not move them until start.
        BufferedImage image = paint(model);
        assertChargesEvery10From(image, 900);
        assertTrue("the charges moved", pixelsEqual(image, paint(model)));
        assertPicture(model, "cyclicoff.jpg");
        fire(model.cyclicStartFactory());
        paint(model);
        assertFalse(pixelsEqual(image, paint(model)));
        fire(model.cyclicSequentialFactory());
        assertPicture(model, "cyclicoff.jpg");
        assertBlank(paint(model));
    }

    @Test
    public void protonsOnDrawsEveryOtherChargeRed() {
        CyclicModel model = new CyclicModel();
        fire(model.cyclicFilledFactory(true));
        fire(model.cyclicSimultaneousFactory());
        fire(model.cyclicProtonFactory(true));
        BufferedImage image = paint(model);
        assertEquals(BLACK, centre(image, 900));
        assertEquals(RED, centre(image, 890));
        assertEquals(BLACK, centre(image, 880));
        fire(model.cyclicProtonFactory(false));
        // Protons off turns index 890 back to black on the next paint.
        assertEquals(BLACK, centre(paint(model), 890));
    }

    @Test
    public void filledOffDrawsOnlyTheOutline() {
        CyclicModel model = new CyclicModel();
        fire(model.cyclicProtonFactory(false));
        fire(model.cyclicSimultaneousFactory());
        fire(model.cyclicFilledFactory(true));
        Point p = POINTS[900];
        BufferedImage image = paint(model);
        // Two pixels below the centre lies inside the circle, so it is black only when the circle
        // is filled; four pixels above the centre lies on the outline.
        assertEquals(BLACK, image.getRGB(p.x + 2, p.y - 1));
        fire(model.cyclicFilledFactory(false));
        image = paint(model);
        assertEquals(NONE, image.getRGB(p.x + 2, p.y - 1));
        assertEquals(BLACK, image.getRGB(p.x + 2, p.y - 7));
    }

    @Test
    public void parsePointsRules() throws Throwable {
        File folder = tmp.newFolder();
        new File(folder, "src").mkdir();
        // The second loader's parent is the platform loader, so CyclicModel is loaded again from
        // these URLs. Because the temporary folder comes first, a lookup of src/points.txt finds
        // the file written by parse.
        URL classes = CyclicModel.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader loader = new URLClassLoader(
                new URL[] {folder.toURI().toURL(), classes}, ClassLoader.getPlatformClassLoader())) {
            Method parse = loader.loadClass("CyclicModel").getDeclaredMethod("parsePoints");
            parse.setAccessible(true);

            PrintStream out = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            System.setOut(new PrintStream(printed));
            Object points;
            try {
                // Spaces, a tab and a newline around the numbers are accepted; a 3-pixel gap
                // between neighbouring points prints one line.
                points = parse(parse, folder, " 0, 0;\n3 ,\t0");
            } finally {
                System.setOut(out);
            }
            assertArrayEquals(new Point[] {new Point(0, 0), new Point(3, 0)}, (Point[]) points);
            assertEquals("3 pixel difference between (3,0) and (0,0)." + System.lineSeparator(),
                    printed.toString());

            // An empty entry between semicolons and an entry without its y value raise
            // IllegalStateException; a non-numeric coordinate raises NumberFormatException.
            assertThrows(IllegalStateException.class, () -> parse(parse, folder, "1,2;;"));
            assertThrows(IllegalStateException.class, () -> parse(parse, folder, "1,2;3"));
            assertThrows(NumberFormatException.class, () -> parse(parse, folder, "1,x;"));
        }
    }

    /**
     * Rewrites the points file, then calls the static method; unwrapping InvocationTargetException
     * lets assertThrows see the model's own exception type.
     */
    private static Object parse(Method parse, File folder, String text) throws Throwable {
        Files.write(new File(folder, "src/points.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
        try {
            return parse.invoke(null);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }

    /**
     * Collects every digits-comma-digits pair in order, ignoring all other text; checked
     * exceptions are wrapped because a static field initialiser cannot throw them.
     */
    private static Point[] shippedPoints() {
        try {
            String text = new String(CyclicModel.class.getResourceAsStream("src/points.txt").readAllBytes(),
                    StandardCharsets.UTF_8);
            List<Point> points = new ArrayList<>();
            Matcher pair = Pattern.compile("(\\d+)\\s*,\\s*(\\d+)").matcher(text);
            while (pair.find()) {
                points.add(new Point(Integer.parseInt(pair.group(1)), Integer.parseInt(pair.group(2))));
            }
            return points.toArray(new Point[0]);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Sends a synthetic ACTION_PERFORMED event whose source is the listener itself and whose
     * command is empty.
     */
    private static void fire(ActionListener listener) {
        listener.actionPerformed(new ActionEvent(listener, ActionEvent.ACTION_PERFORMED, ""));
    }

    /**
     * A new all-transparent image is used each time, so its pixels show only what this one paint
     * drew.
     */
    private static BufferedImage paint(CyclicModel model) {
        BufferedImage image = new BufferedImage(500, 500, BufferedImage.TYPE_INT_ARGB);
        Graphics g = image.getGraphics();
        model.paint(g);
        g.dispose();
        return image;
    }

    /**
     * The pixel at a charge's centre: for a point (100, 50) it reads (102, 47).
     */
    private static int centre(BufferedImage image, int index) {
        return image.getRGB(POINTS[index].x + 2, POINTS[index].y - 3);
    }

    /**
     * Steps back by 10 until it passes 0: with leading 300 it expects charges at 300, 290 … 0 and
     * gaps at 295, 285 … 5.
     */
    private static void assertChargesEvery10From(BufferedImage image, int leading) {
        for (int index = leading; index >= 0; index -= 10) {
            assertEquals("charge at " + index, BLACK, centre(image, index));
            if (index > 0) assertEquals("gap at " + (index - 5), NONE, centre(image, index - 5));
        }
    }

    /**
     * Compares all 250000 ARGB values, reading rows of width 500.
     */
    private static boolean pixelsEqual(BufferedImage a, BufferedImage b) {
        return Arrays.equals(a.getRGB(0, 0, 500, 500, null, 0, 500),
                b.getRGB(0, 0, 500, 500, null, 0, 500));
    }

    /**
     * Blank means identical to an untouched transparent image.
     */
    private static void assertBlank(BufferedImage image) {
        assertTrue("charges drawn", pixelsEqual(image, new BufferedImage(500, 500, BufferedImage.TYPE_INT_ARGB)));
    }

    /**
     * Component 0 is expected to be a JLabel with an ImageIcon; on failure the message shows the
     * actual icon description.
     */
    private static void assertPicture(CyclicModel model, String name) {
        String shown = ((ImageIcon) ((JLabel) model.getComponent(0)).getIcon()).getDescription();
        assertTrue(shown, shown.endsWith("src/" + name));
    }
}
