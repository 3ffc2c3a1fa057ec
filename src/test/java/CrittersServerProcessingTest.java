/*
 * Exercises the Critters sketch headlessly. sketch() builds a 1024x768 sketch the way startup
 * would, minus the window, and alone() cuts the world down to one seeker and chosen obstacles. The
 * click and key helpers simulate input by writing the PApplet input fields and calling the
 * sketch's handlers. Tests then step updateGame() and check seeker positions and states, camera
 * vectors, model-loader results and vector math. Each test builds its own sketch, so no state
 * carries between tests.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PGraphics;

class CrittersServerProcessingTest {

    // Builds the sketch as PApplet.main does before draw(), without opening a window.
    static CrittersServerProcessing sketch() {
        CrittersServerProcessing s = new CrittersServerProcessing();
        // The camera tests expect x=512 and z=384, half of these sizes, so width and height must
        // be set before initializeGameObjects().
        s.width = 1024;
        s.height = 768;
        s.sketchPath();
        s.initializeGameObjects();
        return s;
    }

    // One seeker and the given obstacles (x, y, size triples), so a test sees a single behaviour.
    static CrittersServerProcessing.Seeker alone(CrittersServerProcessing s, float x, float y, float... obs) {
        // Integer division drops a trailing incomplete triple: 6 floats give 2 obstacles, 7 still
        // give 2, and no varargs gives an empty array.
        s.obstacles = new CrittersServerProcessing.Obstacle[obs.length / 3];
        for (int i = 0; i < s.obstacles.length; i++) {
            // Obstacle is an inner class, so each one needs the enclosing sketch instance.
            s.obstacles[i] = s.new Obstacle(obs[3 * i], obs[3 * i + 1], obs[3 * i + 2]);
        }
        // Only the first seeker survives and keeps its fields, including attractor flags set by an
        // earlier click; the test at 74 relies on this.
        s.seekers = new CrittersServerProcessing.Seeker[] { s.seekers[0] };
        s.seekers[0].x = x;
        s.seekers[0].y = y;
        return s.seekers[0];
    }

    static void click(CrittersServerProcessing s, int button, int x, int y) {
        s.mousePressed = true;
        s.mouseButton = button;
        s.mouseX = x;
        s.mouseY = y;
        s.pollMouse();
        // The button is released after one poll so the simulated click stays a single press.
        s.mousePressed = false;
    }

    static void key(CrittersServerProcessing s, char k, boolean press) {
        s.key = k;
        // The handlers read s.key, so the key field has to be set before the call.
        if (press) s.keyPressed(); else s.keyReleased();
    }

    @Test
    void startBuildsPlaypenObstaclesSeekersAndModelUnderATopDownView() {
        CrittersServerProcessing s = sketch();
        assertEquals(20, s.obstacles.length);
        assertEquals(20, s.seekers.length);
        assertTrue(s.objList.contains(s.playpen));
        assertEquals(s.color(1.0f, 1.0f, 1.0f), s.playpen.cBottom);
        assertTrue(s.critterModel.loaded);
        // pitched 90°: looking straight down, +Y in Processing
        assertEquals(1, s.viewport.forward.col[CrittersServerProcessing.Y], 1e-5);
        assertEquals(-900, s.viewport.pos.col[CrittersServerProcessing.Y]);
        // One frame is run only to show updating the fresh world completes without an exception.
        s.updateGame();
    }

    @Test
    void leftButtonPlacesAttractorThatSeekersGoTo() {
        CrittersServerProcessing s = sketch();
        click(s, PApplet.LEFT, 500, 400);
        assertEquals(500, s.attractorX);
        assertEquals(400, s.attractorY);
        for (CrittersServerProcessing.Seeker k : s.seekers) {
            assertTrue(k.attractorSet);
            assertEquals(500, k.myAttractorX);
        }
        CrittersServerProcessing.Seeker k = alone(s, 100, 400);
        // After 100 frames from x=100, the seeker must end within 40 units of the attractor at
        // (500,400).
        for (int i = 0; i < 100; i++) s.updateGame();
        assertEquals(500, k.x, 40);
        assertEquals(400, k.y, 40);
        // right beside an obstacle at smaller x, the push is capped like on the other side
        k = alone(s, 101, 400, 100, 400, 100);
        // A 1-unit gap would give a very large push without a cap, so an x component of exactly 1
        // shows both the clamp and the sign away from the obstacle.
        assertEquals(1, k.avoidAll(0)[0]);
    }

    @Test
    void rightButtonPlacesDetractorAndSeekersFlee() {
        CrittersServerProcessing s = sketch();
        click(s, PApplet.RIGHT, 200, 400);
        assertEquals(200, s.detractorX);
        // Obstacle size 100 means radius 50, so the message's hiding point x=555 lies just past
        // the far edge at 550 as seen from the detractor at x=200.
        CrittersServerProcessing.Seeker k = alone(s, 800, 400, 500, 400, 100);
        s.updateGame();
        assertEquals(CrittersServerProcessing.Seeker.FLEE_TARGET, k.state);
        assertTrue(k.x < 800, "heads for the hiding point at x=555");
    }

    @Test
    void hidingPointLiesBehindTheNearestObstacleAwayFromTheDetractor() {
        CrittersServerProcessing s = sketch();
        click(s, PApplet.RIGHT, 200, 400);
        // nearest obstacle at (500,400), radius 50; another one far away
        CrittersServerProcessing.Seeker k = alone(s, 500, 250, 500, 400, 100, 900, 100, 100);
        for (int i = 0; i < 200; i++) s.updateGame();
        // Above 540 puts the seeker near the far edge at 550, on the side away from the detractor
        // at x=200.
        assertTrue(k.x > 540, "on the far side of the obstacle: " + k.x);
        assertEquals(400, k.y, 40);
    }

    @Test
    void lineOfSightDecidesBetweenSeekAndFlee() {
        CrittersServerProcessing s = sketch();
        CrittersServerProcessing.Seeker k = alone(s, 100, 400, 300, 400, 60);

        // With neither point set, the seeker targets its own x, so it holds still.
        k.determineByLineOfSight();
        assertEquals(CrittersServerProcessing.Seeker.SEEK_TARGET, k.state, "neither set: stay");
        assertEquals(100, k.myTargetX);

        click(s, PApplet.LEFT, 900, 100);
        k.determineByLineOfSight();
        assertEquals(CrittersServerProcessing.Seeker.SEEK_TARGET, k.state, "only the attractor");
        assertEquals(900, k.myTargetX);

        // The attractor flag is cleared so the detractor click below is the only active point.
        k.attractorSet = false;
        click(s, PApplet.RIGHT, 500, 400);
        k.determineByLineOfSight();
        assertEquals(CrittersServerProcessing.Seeker.FLEE_TARGET, k.state, "only the detractor");

        // With both set, the obstacle at (300,400) with radius 30 lies on the line from (100,400)
        // to the detractor at (500,400), so seeking wins.
        k.attractorSet = true;
        k.determineByLineOfSight();
        assertEquals(CrittersServerProcessing.Seeker.SEEK_TARGET, k.state, "obstacle on the line");
        assertEquals(900, k.myTargetX);

        // The seeker and its own detractor copy both move to y=100, so the line to (500,100)
        // passes 300 units from the obstacle, and fleeing wins with target x 500.
        k.y = 100;
        k.myDetractorY = 100;
        k.determineByLineOfSight();
        assertEquals(CrittersServerProcessing.Seeker.FLEE_TARGET, k.state, "clear line");
        assertEquals(500, k.myTargetX);
    }

    @Test
    void seekersAreKeptInsideTheWalls() {
        CrittersServerProcessing s = sketch();
        // the walls setup() sets
        s.NORTH_WALL = 10;
        s.SOUTH_WALL = 758;
        s.EAST_WALL = 1014;
        s.WEST_WALL = 10;
        CrittersServerProcessing.Seeker k = alone(s, -50, 900);
        // From (-50,900) one frame clamps x to the west wall 10 and y to the south wall 758.
        s.updateGame();
        assertEquals(10, k.x);
        assertEquals(758, k.y);
        k.x = 2000;
        k.y = -5;
        // checkBounds() alone clamps on the opposite sides: x 2000 becomes 1014 and y -5 becomes
        // 10.
        k.checkBounds();
        assertEquals(1014, k.x);
        assertEquals(10, k.y);
    }

    @Test
    void seekDoesNotMoveWithinHalfSizeOfTheTarget() {
        CrittersServerProcessing.Seeker k = alone(sketch(), 100, 100);
        // The target is 4 units away, which gives a zero steering vector.
        float[] near = k.seek(0, 104, 100);
        assertEquals(0, near[0]);
        assertEquals(0, near[1]);
        // At 200 units along +x, the x component is 1.
        float[] far = k.seek(0, 300, 100);
        assertEquals(1, far[0], 1e-6);
    }

    @Test
    void movementKeysMoveTheCamera() {
        CrittersServerProcessing s = sketch();
        key(s, 'd', true);
        s.updateGame();
        key(s, 'd', false);
        s.updateGame();
        // Only the frame with 'd' held moves the camera, by 3 units from 512; the frame after the
        // release adds nothing.
        assertEquals(512 + 3, s.viewport.pos.col[CrittersServerProcessing.X], 1e-3);
        key(s, 'Q', true);
        s.updateGame();
        key(s, 'Q', false);
        // Uppercase Q also moves the camera, 3 units toward negative Y, away from the field.
        assertEquals(-903, s.viewport.pos.col[CrittersServerProcessing.Y], 1e-3);
    }

    @Test
    void releasingRResetsTheCamera() {
        CrittersServerProcessing s = sketch();
        key(s, 'a', true);
        s.updateGame();
        // Releasing 'r' resets position and orientation even though 'a' was never released.
        key(s, 'r', false);
        assertEquals(512, s.viewport.pos.col[CrittersServerProcessing.X]);
        assertEquals(1, s.viewport.forward.col[CrittersServerProcessing.Y], 1e-5, "top-down again");
    }

    @Test
    void zeroPrintsTheCameraState() {
        CrittersServerProcessing s = sketch();
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // An autoflush stream captures the println output; the finally block restores System.out
        // even if the handler throws.
        System.setOut(new PrintStream(buf, true));
        try {
            key(s, '0', true);
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().startsWith("ViewPort, pos=<512.0, -900.0, 384.0, 1.0>, forward=<"), buf.toString());
    }

    @Test
    void iTogglesInvertYOncePerPress() {
        CrittersServerProcessing s = sketch();
        key(s, 'i', true);
        assertTrue(s.invertY);
        key(s, 'i', true); // key repeat while held
        assertTrue(s.invertY);
        key(s, 'i', false);
        key(s, 'I', true);
        assertFalse(s.invertY);
    }

    @Test
    void modelLoaderReadsThePlaceholderAndBailsOnUsemtlBeforeMtllib() {
        CrittersServerProcessing s = sketch();
        CrittersServerProcessing.OBJModel m = s.critterModel;
        assertEquals(4, m.vCount);
        assertEquals(4, m.faces.length);
        assertEquals(3, m.faces[0].numPoints);
        assertEquals(1, m.materials.size());
        assertSame(m.materials.get(0), m.faces[0].m);
        assertEquals(0.55f, m.faces[0].m.kd[0]);
        assertEquals(4, m.faces[0].m.tex.width);
        assertEquals(20, m.boundingBox.minZ, "biggest z, as the swapped constructor stores it");

        // An empty PGraphics gives draw() a graphics target without a window.
        s.g = new PGraphics();
        for (String f : new String[] { "usemtl_first.obj", "no_such_file.obj" }) {
            CrittersServerProcessing.OBJModel broken = s.new OBJModel("critters/broken/", f);
            assertFalse(broken.loaded);
            broken.draw(); // draws nothing instead of failing every frame
        }
    }

    @Test
    void rotationMath() {
        CrittersServerProcessing s = sketch();
        CrittersServerProcessing.vec4 x = s.new vec4(1, 0, 0);
        CrittersServerProcessing.vec4 y = s.new vec4(0, 1, 0);
        // x cross y gives z, and their dot product is 0.
        assertEquals(1, s.crossProduct(x, y).col[CrittersServerProcessing.Z]);
        assertEquals(0, s.dotProductV3(x, y));
        // Rotating 90 about the z axis turns x into y.
        CrittersServerProcessing.vec4 r = s.matMult(s.makeRot3D(0, 0, 1, 90), x);
        assertEquals(1, r.col[CrittersServerProcessing.Y], 1e-6);
        // yaw by 90°: the camera turns from -Z to -X
        s.viewport.reset();
        s.viewport.rotate(0, 90);
        assertEquals(-1, s.viewport.forward.col[CrittersServerProcessing.X], 1e-5);
    }
}
