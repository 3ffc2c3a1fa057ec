/*
 * Runs a Processing 3D sketch in which seekers, all drawn with one shared OBJ model, move across a
 * floor dotted with spherical obstacles. They head for an attractor set with the left mouse button
 * and hide from a detractor set with the right one. Processing calls settings and setup once, and
 * setup's initializeGameObjects builds the viewport, the playpen box, the model, the obstacles and
 * the seekers. Each draw call then runs updateGame and renders the scene through the viewport,
 * whose orientation comes from the inner vec4 and mat4 types and the outer math helpers.
 * updateGame copies the mouse into every seeker, lets each seeker choose a state and take a
 * blended step, and moves the camera from flags that keyPressed and keyReleased set. Seekers and
 * obstacles keep 2D positions whose x and y are drawn as world X and Z, with Y at 0.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;

/**
 * All game state lives in fields of this applet, and the inner classes read them directly, such as
 * the obstacle and seeker arrays, the wall limits and the shared critter model.
 */
public class CrittersServerProcessing extends PApplet{
    public void settings() {
        // The P3D renderer is needed for camera, sphere, the lights and the 3D vertex calls used
        // below. The size also sets width and height, which initializeGameObjects uses as the
        // spawn range.
        size(1024, 768, P3D);
    }

    public void setup() {
        // Every movement amount in the sketch is per frame, so at 60 frames a second the camera's
        // 3 units per frame come to about 180 units a second, and a seeker's speed of 10 to about
        // 600.
        frameRate(60);
        // The walls, read by Seeker.checkBounds, keep seekers 10 units inside the 1024 by 768
        // floor; these values replace the field initializers before any update runs.
        NORTH_WALL = 10;
        SOUTH_WALL = 758;
        EAST_WALL = 1014;
        WEST_WALL = 10;
        surface.setTitle("Critters");
        noStroke();
        // With a colour range of 1, every fill, stroke, background and color call in this sketch
        // takes channel values from 0 to 1.
        colorMode(RGB, 1);

        //initialize the game objects we'll need
        initializeGameObjects();
    }



    public void draw(){
        //LOGIC
        updateGame();

        //DRAW
        background(0.5f);
        resetMatrix();
        // camera() replaces the view with one whose eye sits at the origin and looks toward the
        // forward vector. The translate then shifts the world by minus the viewport position, so
        // the scene is seen as if from viewport.pos.
        camera(0f, 0f, 0f,  viewport.forward.col[X], viewport.forward.col[Y], viewport.forward.col[Z], viewport.up.col[X], viewport.up.col[Y], viewport.up.col[Z]);
        translate(-viewport.pos.col[X], -viewport.pos.col[Y], -viewport.pos.col[Z]);
        // Lights stay off unless useLights is true, and it starts false, so by default the scene
        // is drawn without setupLights.
        if(useLights){
            setupLights();
        }
        drawScene();
    }

    public void setupLights(){
        //setup spotlights
        makeSpotLight(downLight, downColor, downDirection, downAngle, downConcentration, drawLights);

        // The point light follows the detractor's floor position. Its Y of -10 places it just to
        // the negative-Y side of the floor at 0, the side toward which the playpen's height
        // extends.
        vec4 fearLight = new vec4(detractorX, -10, detractorY);

        //setup pointlights
        makePointLight(fearLight, fearColor, drawLights);

        //setup ambient light
        ambientLight(0.3f, 0.3f, 0.3f);
    }

    /**
     * Sets a Processing point light from the X, Y and Z of colour and position, and when drawL is
     * set marks the light's spot with a small sphere. The push and pop keep that marker's
     * translate from shifting anything drawn after it.
     */
    public void makePointLight(vec4 pos, vec4 color, boolean drawL){
        pointLight(color.col[X], color.col[Y], color.col[Z], pos.col[X], pos.col[Y], pos.col[Z]);
        if(drawL){
            pushMatrix();
            translate(pos.col[X], pos.col[Y], pos.col[Z]);
            fill(0.7f, 0.7f, 0.3f);
            sphere(2);
            popMatrix();
        }
    }

    /**
     * Works like makePointLight for a spot light, which also takes a direction, a cone angle in
     * radians and a concentration exponent.
     */
    public void makeSpotLight(vec4 pos, vec4 color, vec4 dir, float angle, float conc, boolean drawL){
        spotLight(color.col[X], color.col[Y], color.col[Z], pos.col[X], pos.col[Y], pos.col[Z], dir.col[X], dir.col[Y], dir.col[Z], angle, conc);
        if(drawL){
            pushMatrix();
            translate(pos.col[X], pos.col[Y], pos.col[Z]);
            fill(0.3f, 0.7f, 0.7f);
            sphere(2);
            popMatrix();
        }
    }

    // Light Vars
    vec4 fearColor = new vec4(0.8f, 0, 0);
    vec4 upLight = new vec4(0, -1000, 0);
    float upAngle = PI/2;
    float upConcentration = 2;
    vec4 upDirection = new vec4(0, -1, 0);
    vec4 upColor = new vec4(1, 1, 1);

    /**
     * The down light sits over the playpen's centre in X and Z (512 and 384 are half its width and
     * length), at its top height of -1000, and points along +Y toward the floor.
     */
    vec4 downLight = new vec4(512, -1000, 384);
    float downAngle = PI/2;
    float downConcentration = 2;
    vec4 downDirection = new vec4(0, 1, 0);
    vec4 downColor = new vec4(0.3f, 0.3f, 0.3f);

    /**
     * When true, draw calls setupLights every frame; drawLights adds the marker spheres.
     */
    boolean useLights = false;
    boolean drawLights = true;

    /**
     * Runs once per frame before anything is drawn. The mouse comes first so seekers see this
     * frame's attractor and detractor, then obstacles, then seekers in array order, then the
     * camera.
     */
    public void updateGame(){

        //note the time
        int now = millis();

        //poll mouse
        pollMouse();



        //update obstacles
        for(Obstacle ob : obstacles){
            ob.update(now);
        }

        //update seekers
        for(Seeker s : seekers){
            s.update(now);
        }

        //Move the camera
        if(moveForward ^ moveBackward){
            // Dropping forward's Y keeps the walk on a level plane. The vector is not
            // renormalised, so looking steeply up or down slows the walk: for forward (0.6, -0.8,
            // 0) the step is (0.6, 0, 0) times 3, or 1.8 units a frame.
            vec4 xz_forward = new vec4(viewport.forward.col[X], 0, viewport.forward.col[Z], 0);
            if(moveForward){
                xz_forward.scale(moveSpeed);
            }else{
                xz_forward.scale(-moveSpeed);
            }
            // The step has W 0, so pos keeps W 1 as a point.
            viewport.pos.add(xz_forward);
        }
        if(strafeLeft ^ strafeRight){
            vec4 xz_right = new vec4(viewport.right.col[X], 0, viewport.right.col[Z], 0);
            if(strafeLeft){
                xz_right.scale(-strafeSpeed);
            }else{
                xz_right.scale(strafeSpeed);
            }
            viewport.pos.add(xz_right);
        }

        if(flyUp ^ flyDown){
            // Flying up moves toward negative Y, the same direction in which the playpen's
            // negative height extends.
            vec4 y_up = new vec4(0, -1, 0, 0);
            if(flyUp){
                y_up.scale(flySpeed);
            }else{
                y_up.scale(-flySpeed);
            }
            viewport.pos.add(y_up);
        }


    }

    /**
     * Objects in objList get a push and pop around their draw because BoundingBox and Cube
     * translate without restoring the matrix; obstacles and seekers push and pop inside their own
     * draw.
     */
    public void drawScene(){

        //draw whatever we want in the scene

        for(GameObject go : objList){
            pushMatrix();
            go.draw();
            popMatrix();
        }

        //draw obstacles
        for(Obstacle ob : obstacles){
            ob.draw();
        }

        for(Seeker s : seekers){
            s.draw();
        }

        //draw attractor
        fill(0, 1, 0);
        pushMatrix();
            // The attractor's 2D point is drawn at world X and Z on the plane Y = 0, the same
            // mapping seekers and obstacles use.
            translate(attractorX, 0, attractorY);
            sphere(10);
        popMatrix();

        //draw detractor
        fill(1, 0, 0);
        pushMatrix();
            translate(detractorX, 0, detractorY);
            sphere(10);
        popMatrix();

    }

    /**
     * Draws the three positive axes, 100 units each, in red, green and blue. It then turns stroke
     * back off, since the rest of the sketch fills shapes without outlines as set in setup.
     */
    public void drawAxis(){
        //draw axis lines 
        stroke(1, 0, 0);
        line(0, 0, 0, 100, 0, 0);
        stroke(0, 1, 0);
        line(0, 0, 0, 0, 100, 0);
        stroke(0, 0, 1);
        line(0, 0, 0, 0, 0, 100);
        noStroke();
    }


    /**
     * Attractor and detractor positions in floor coordinates, where the Y fields are world Z;
     * pollMouse copies mouse pixels into them unchanged.
     */
    float detractorX;
    float attractorX;
    float detractorY;
    float attractorY;
    public void initializeGameObjects(){
        //initialize viewport
        viewport = new Viewport(width, height, playpenWidth/2, -900, playpenLength/2);
        viewport.rotate(90.0f, 0.0f);

        //initialize colors
        targetRed = color(1.0f, 0.0f, 0.0f);
        targetGreen = color(0.0f, 1.0f, 0.0f);

        objList = new ArrayList<GameObject>();

        // The arguments follow the constructor's (big..., small...) order: X runs 0…playpenWidth,
        // Z 0…playpenLength, and Y from playpenHeight (negative, so upward) down to the floor at 0.
        playpen = new BoundingBox(0, 0, 0, playpenWidth, 0, playpenLength, 0, playpenHeight, 0);
        // Only the floor face gets its own colour, white. alphaColor 1 makes all six faces opaque
        // instead of the constructor's 0.25.
        playpen.cBottom = color(1.0f, 1.0f, 1.0f);
        playpen.alphaColor = 1.0f;
        objList.add(playpen);


        // This one model is shared by every seeker's draw; if loading fails, its draw does nothing
        // and the seekers are not shown.
        critterModel = new OBJModel("critters/bunny/", "bunny_critter_001.obj");
        critterModel.drawBoundingBox = false;

        // Obstacle centres are spread over the window size, which matches the playpen's 1024 by
        // 768. Sizes run from 50 up to but not including 150, so sphere radii lie between 25 and
        // 75.
        obstacles = new Obstacle[numObstacles];
        for(int i = 0; i < numObstacles; i++){
            float x = random(width);
            float y = random(height);
            float size = 50+random(100);
            obstacles[i] = new Obstacle(x, y, size);
        }


        // Seekers spawn over the same range as obstacles, with no check for overlap. Each
        // constructor takes the next id from seekerIDs, so the first seeker built gets id 0.
        seekers = new Seeker[numSeekers];
        for(int i = 0; i < numSeekers; i++){
            float x = random(width);
            float y = random(height);
            seekers[i] = new Seeker(x, y);
        }


    }


    public void mousePressed(){

    }

    public void mouseDragged(){
    }

    int targetColor;
    int targetRed;
    int targetGreen;

    public static final int RED = 0;
    public static final int GREEN = 1;
    public static final int BLUE = 2;
    float targetX, targetY;

    /**
     * Runs every frame while a button is held, so dragging moves the attractor or detractor
     * continuously. Mouse pixels are stored directly as floor X and Z, with no projection through
     * the camera; both range over 1024 by 768.
     */
    public void pollMouse(){
        //when left mouse button is pressed, set the target position (and color it green) for the controller to move towards
        //when right mouse button is pressed, set the target position (and color it red) for the controller to run away from
        if (mousePressed) {
            if (mouseButton == LEFT) {
                targetColor = targetGreen;
                attractorX = mouseX;
                attractorY = mouseY;
                // Once a button has set the attractor, attractorSet stays true for every seeker,
                // since nothing here clears it; the same holds for detractorSet below.
                if(seekers != null){
                    for(Seeker s : seekers){
                        s.myAttractorX = attractorX;
                        s.myAttractorY = attractorY;
                        s.attractorSet = true;
                    }
                }
            }
            if (mouseButton == RIGHT)
            {
                targetColor = targetRed;
                detractorX = mouseX;
                detractorY = mouseY;
                if(seekers != null){
                    for(Seeker s : seekers){
                        s.myDetractorX = detractorX;
                        s.myDetractorY = detractorY;
                        s.detractorSet = true;
                    }
                }
            }

        }
    }

    /**
     * Camera keys only set flags here, and updateGame applies the motion every frame until
     * keyReleased clears them, so holding a key moves the camera smoothly whatever the key-repeat
     * rate.
     */
    public void keyPressed()
    {
        switch(key) {
            case 'W':
            case 'w':
                moveForward = true;
                break;
            case 'S':
            case 's':
                moveBackward = true;
                break;
            case 'A':
            case 'a':
                strafeLeft = true;
                break;
            case 'D':
            case 'd':
                strafeRight = true;
                break;

            case 'Q':
            case 'q':
                flyUp = true;
                break;
            case 'E':
            case 'e':
                flyDown = true;
                break;

            case 'I':
            case 'i':
                if(invertYDebouncer){
                    invertY = !invertY;
                    invertYDebouncer = false;
                }
                break;
            case ')':
            case '0':
                // Both 0 and its shifted form ')' print the viewport's vectors, for checking the
                // camera.
                viewport.printStatus();
                break;

        }
    }

    public void keyReleased()
    {
        switch(key) {
            case 'W':
            case 'w':
                moveForward = false;
                break;
            case 'S':
            case 's':
                moveBackward = false;
                break;
            case 'A':
            case 'a':
                strafeLeft = false;
                break;
            case 'D':
            case 'd':
                strafeRight = false;
                break;

            case 'Q':
            case 'q':
                flyUp = false;
                break;
            case 'E':
            case 'e':
                flyDown = false;
                break;
            case 'R':
            case 'r':
                // reset restores position and axes, and the rotate call restores the same starting
                // pitch that initializeGameObjects sets.
                viewport.reset();
                viewport.rotate(90.0f, 0.0f);
                break;
            case 'I':
            case 'i':
                if(!invertYDebouncer){
                    invertYDebouncer = true;
                }
                break;
        }
    }
    //GLOBAL VARIABLES

    float playpenWidth = 1024;
    /**
     * Negative, so the playpen's walls rise from the floor at Y 0 toward negative Y.
     */
    float playpenHeight = -1000;
    float playpenLength = 768;

    Obstacle[] obstacles;
    int numObstacles = 20;
    Seeker[] seekers;    
    int numSeekers = 20;

    /**
     * setup overwrites these before the first seeker update.
     */
    int NORTH_WALL = 0;
    int SOUTH_WALL = 768;
    int EAST_WALL = 1024;
    int WEST_WALL = 0;

    boolean invertY = false;
    boolean invertYDebouncer = true;
    boolean firstClick = true;

    //camera motional variables
    float strafeSpeed = 3.0f;
    float moveSpeed = 3.0f;
    float flySpeed = 3.0f;
    boolean strafeLeft = false;
    boolean strafeRight = false;
    boolean moveForward = false;
    boolean moveBackward = false;

    boolean flyUp = false;
    boolean flyDown = false;

    Viewport viewport;
    ArrayList<GameObject> objList; // List of all game objects in the scene

    Cube cube;
    BoundingBox playpen;

    OBJModel critterModel; // the critter model drawn by every seeker

    /**
     * Indices into vec4.col and mat4.row, used throughout for the X, Y, Z and W components.
     */
    public static final int X = 0;
    public static final int Y = 1;
    public static final int Z = 2;
    public static final int W = 3;

    // 4 component vector class
    class vec4{
        /**
         * Indexed by X, Y, Z and W. add and scale change the vector in place, while normalize and
         * the outer helpers return new vectors.
         */
        public float[] col;

        // 3D Vec, W = 0, it's a direction vector
        public vec4(float x, float y, float z){
            col = new float[4];
            col[X] = x;
            col[Y] = y;
            col[Z] = z;
            col[W] = 0;
        }

        // 4D Vec, a homogenous point or direction
        public vec4(float x, float y, float z, float w){
            col = new float[4]; //col -> column
            col[X] = x;
            col[Y] = y;
            col[Z] = z;
            col[W] = w;
        }

        // 4D Vec, built from doubles
        public vec4(double x, double y, double z, double w){
            col = new float[4]; //col -> column
            col[X] = (float)x;
            col[Y] = (float)y;
            col[Z] = (float)z;
            col[W] = (float)w;
        }

        // Deep copy constructor
        public vec4(vec4 src){
            col = new float[4]; //col -> column
            col[X] = src.col[X];
            col[Y] = src.col[Y];
            col[Z] = src.col[Z];
            col[W] = src.col[W];
        }

        public void add(vec4 other){
            col[X] += other.col[X];
            col[Y] += other.col[Y];
            col[Z] += other.col[Z];
            col[W] += other.col[W];
        }

        public void add(float x, float y, float z, float w){
            col[X] += x;
            col[Y] += y;
            col[Z] += z;
            col[W] += w;
        }


        public void scale(float s){
            col[X] *= s;
            col[Y] *= s;
            col[Z] *= s;
            col[W] *= s;
        }


        /**
         * Divides all four components, W included, by the four-component length. Example: (3, 4,
         * 0, 0) has length 5 and becomes (0.6, 0.8, 0, 0). A zero vector gives NaN components,
         * since 0/0 in float arithmetic is NaN.
         */
        public vec4 normalize(){
            float len = length();
            return new vec4((col[X]/len), (col[Y]/len), (col[Z]/len), (col[W]/len));
        }

        public float length(){
            // The length includes W, so a point with W 1 such as (3, 4, 0, 1) has length sqrt(26),
            // not 5; every vector the shown code normalises has W 0.
            return sqrt(dotProductV4(this, this));
        }
    }

    /**
     * Component-wise sums and differences that return new vectors. The V3 forms set W to 0, and
     * the V4 forms then fill W from the operands.
     */
    public vec4 addV3s(vec4 left, vec4 right){
        return new vec4((left.col[X]+right.col[X]), (left.col[Y]+right.col[Y]), (left.col[Z]+right.col[Z]), 0);
    }

    public vec4 addV4s(vec4 left, vec4 right){
        vec4 addVec = addV3s(left, right);
        addVec.col[W] = (left.col[W]+right.col[W]);
        return addVec;
    }

    public vec4 subV3s(vec4 left, vec4 right){
        return new vec4((left.col[X]-right.col[X]), (left.col[Y]-right.col[Y]), (left.col[Z]-right.col[Z]), 0);
    }

    public vec4 subV4s(vec4 left, vec4 right){
        vec4 subVec = subV3s(left, right);
        subVec.col[W] = (left.col[W]-right.col[W]);
        return subVec;
    }

    // 4x4 Matrix of vec4 rows
    class mat4 {
        /**
         * Each row is a vec4 held by reference, so the four-vector constructor shares its
         * arguments rather than copying them.
         */
        public vec4[] row;

        public mat4(vec4 x, vec4 y, vec4 z, vec4 w){
            row = new vec4[4];
            row[X] = x;
            row[Y] = y;
            row[Z] = z;
            row[W] = w;
        }

        /**
         * Builds a diagonal matrix; mat4(1, 1, 1, 1) is the identity.
         */
        public mat4(float x, float y, float z, float w){
            row = new vec4[4];
            row[X] = new vec4(x, 0, 0, 0);
            row[Y] = new vec4(0, y, 0, 0);
            row[Z] = new vec4(0, 0, z, 0);
            row[W] = new vec4(0, 0, 0, w);
        }
        public mat4(float m00, float m01, float m02, float m03,
               float m10, float m11, float m12, float m13,
               float m20, float m21, float m22, float m23,
               float m30, float m31, float m32, float m33){
            row = new vec4[4];
            row[X] = new vec4(m00, m01, m02, m03);
            row[Y] = new vec4(m10, m11, m12, m13);
            row[Z] = new vec4(m20, m21, m22, m23);
            row[W] = new vec4(m30, m31, m32, m33);
        }

        /**
         * Reads entry col from each row, giving column col as a new vector.
         */
        public vec4 getColVec4(int col){
            return new vec4(row[X].col[col], row[Y].col[col], row[Z].col[col], row[W].col[col]);
        }
    }

    public float dotProductV3(vec4 v1, vec4 v2){
        return ((v1.col[X]*v2.col[X]) + (v1.col[Y]*v2.col[Y]) + (v1.col[Z]*v2.col[Z]));
    }

    public float dotProductV4(vec4 v1, vec4 v2){
        return ((v1.col[X]*v2.col[X]) + (v1.col[Y]*v2.col[Y]) + (v1.col[Z]*v2.col[Z]) + (v1.col[W]*v2.col[W]));
    }

    public vec4 crossProduct(vec4 left, vec4 right){
        return new vec4((left.col[Y]*right.col[Z]) - (left.col[Z]*right.col[Y]), 
                        (left.col[Z]*right.col[X]) - (left.col[X]*right.col[Z]), 
                        (left.col[X]*right.col[Y]) - (left.col[Y]*right.col[X]));
    }

    /**
     * Each output component is the dot product of one matrix row with the vector, so W takes part.
     * For a matrix from makeRot3D the last row is (0, 0, 0, 1), and W passes through unchanged.
     */
    public vec4 matMult(mat4 left, vec4 right){
        float x = dotProductV4(left.row[X], right);
        float y = dotProductV4(left.row[Y], right);
        float z = dotProductV4(left.row[Z], right);
        float w = dotProductV4(left.row[W], right);

        return new vec4(x, y, z, w);
    }

    /**
     * Each column of right is run through left, and the four results are stored, in column order,
     * as the rows of the new matrix.
     */
    public mat4 matMult(mat4 left, mat4 right){
        vec4 col0 = right.getColVec4(0);
        vec4 col1 = right.getColVec4(1);
        vec4 col2 = right.getColVec4(2);
        vec4 col3 = right.getColVec4(3);

        vec4 col0Mat = matMult(left, col0);
        vec4 col1Mat = matMult(left, col1);
        vec4 col2Mat = matMult(left, col2);
        vec4 col3Mat = matMult(left, col3);

        return new mat4(col0Mat, col1Mat, col2Mat, col3Mat);
    }

    // Rotates around an arbitrary axis (x, y, z) by a degrees
    public mat4 makeRot3D(float x, float y, float z, float a){
        // The rows below form the Rodrigues axis-angle matrix, which is a pure rotation only when
        // (x, y, z) is a unit vector, since this form does not normalise it. For axis (0, 0, 1)
        // and a = 90, cos is about 0 and sin is 1, so the first two rows become (0, -1, 0, 0) and
        // (1, 0, 0, 0).
        double cosA = Math.cos(a*PI/180);
        double sinA = Math.sin(a*PI/180);

        vec4 x_vec = new vec4( (cosA + ((1-cosA)*x*x)), (((1-cosA)*x*y) - (z*sinA)) , (((1-cosA)*x*z) + (y*sinA)) , 0);
        vec4 y_vec = new vec4( (((1-cosA)*x*y) + (z*sinA)), (cosA + ((1-cosA)*y*y)) , (((1-cosA)*y*z) - (x*sinA)) , 0);
        vec4 z_vec = new vec4( (((1-cosA)*x*z) - (y*sinA)), (((1-cosA)*y*z) + (x*sinA)) , (cosA + ((1-cosA)*z*z)) , 0);
        vec4 w_vec = new vec4( 0, 0, 0, 1);

        return new mat4(x_vec, y_vec, z_vec, w_vec);
    }

    /**
     * Builds the same matrix as the float form but normalises v first. v is rebound to the new
     * vector, so the caller's vector is left as it was.
     */
    public mat4 makeRot3D(vec4 v, float a){
        double cosA = Math.cos(a*PI/180);
        double sinA = Math.sin(a*PI/180);
        // the rotation axis has to be a unit vector
        v = v.normalize();

        vec4 x_vec = new vec4( (cosA + ((1-cosA)*v.col[X]*v.col[X])), (((1-cosA)*v.col[X]*v.col[Y]) - (v.col[Z]*sinA)) , (((1-cosA)*v.col[X]*v.col[Z]) + (v.col[Y]*sinA)) , 0);
        vec4 y_vec = new vec4( (((1-cosA)*v.col[X]*v.col[Y]) + (v.col[Z]*sinA)), (cosA + ((1-cosA)*v.col[Y]*v.col[Y])) , (((1-cosA)*v.col[Y]*v.col[Z]) - (v.col[X]*sinA)) , 0);
        vec4 z_vec = new vec4( (((1-cosA)*v.col[X]*v.col[Z]) - (v.col[Y]*sinA)), (((1-cosA)*v.col[Y]*v.col[Z]) + (v.col[X]*sinA)) , (cosA + ((1-cosA)*v.col[Z]*v.col[Z])) , 0);
        vec4 w_vec = new vec4( 0, 0, 0, 1);

        return new mat4(x_vec, y_vec, z_vec, w_vec);
    }

    /**
     * Parsing happens in the constructor. draw reads the flat arrays that parsing leaves behind,
     * and only when loaded was set at the end of a full parse.
     */
    public class OBJModel {
        boolean loaded = false;
        int vCount = 0;
        int vtCount = 0;
        int vnCount = 0;
        int fCount = 0;

        /**
         * Flat arrays, in file order: three floats per vertex, two per texture coordinate and
         * three per normal. OBJ index i, counted from 1, therefore starts at (i-1)*3 or (i-1)*2.
         */
        float[] vertices; // v
        float[] texCoords;
        float[] normals;

        Face[] faces;

        /**
         * parseMaterialsFile fills this list in file order, and usemtl searches it for the first
         * material with a matching name.
         */
        ArrayList<Material> materials = new ArrayList<Material>();

        BoundingBox boundingBox;

        boolean drawBoundingBox = false;

        OBJModel(String fPath, String fName){
            parseModelFile(fPath, fName);
        }

        // parse an obj file
        public void parseModelFile(String fPath, String mFilePath){
            String[] lines = null;
            try{
                int nextLine = 0;
                String l = null;
                String[] lParts = null;

                // materialSet records that an mtllib line has been seen, and material holds the
                // current usemtl choice, which each later face takes. Faces read before any usemtl
                // get null and are drawn untextured.
                boolean materialSet = false;
                Material material = null;

                ArrayList<Float> vs = new ArrayList<Float>();
                ArrayList<Float> vts = new ArrayList<Float>();
                ArrayList<Float> vns = new ArrayList<Float>();
                ArrayList<Face> fs = new ArrayList<Face>();

                // Running minimum and maximum of the vertex coordinates; a file with no v lines
                // leaves them infinite.
                float biggestX = Float.NEGATIVE_INFINITY;
                float biggestY = Float.NEGATIVE_INFINITY;
                float biggestZ = Float.NEGATIVE_INFINITY;
                float smallestX = Float.POSITIVE_INFINITY;
                float smallestY = Float.POSITIVE_INFINITY;
                float smallestZ = Float.POSITIVE_INFINITY;


                lines = loadStrings(fPath+mFilePath);
                // Any exception, such as a malformed number, a missing token, or loadStrings
                // returning null, lands in the catch below. In that case loaded stays false and
                // draw() draws nothing.
                while(nextLine < lines.length && (l = lines[nextLine++]) != null){
                    // Splitting on a single whitespace character means two spaces in a row give an
                    // empty token, which fails to parse as a number and ends the load. An empty
                    // line gives one empty token, which matches no keyword.
                    lParts = l.split("\\s"); //split on whitespace
                    if(lParts[0].equals("v")){
                        vCount++;
                        float x = Float.parseFloat(lParts[1]);
                        float y = Float.parseFloat(lParts[2]);
                        float z = Float.parseFloat(lParts[3]);
                        if(x < smallestX)
                            smallestX = x;
                        if (x > biggestX)
                            biggestX = x;

                        if(y < smallestY)
                            smallestY = y;
                        if (y > biggestY)
                            biggestY = y;

                        if(z < smallestZ)
                            smallestZ = z;
                        if (z > biggestZ)
                            biggestZ = z;

                        vs.add(x);
                        vs.add(y);
                        vs.add(z);
                    } else if(lParts[0].equals("vt")) {
                        vtCount++;
                        vts.add(Float.parseFloat(lParts[1]));
                        vts.add(Float.parseFloat(lParts[2]));
                    } else if(lParts[0].equals("vn")) {
                        vnCount++;
                        vns.add(Float.parseFloat(lParts[1]));
                        vns.add(Float.parseFloat(lParts[2]));
                        vns.add(Float.parseFloat(lParts[3]));
                    } else if(lParts[0].equals("f")) {
                        fCount++;
                        // Face parses its own indices. A v//vn corner has no texture index, so its
                        // middle part is empty, parseInt throws, and the whole load ends in the
                        // catch.
                        Face f = new Face(lParts); //this handles the faces stuff

                        f.setMaterial(material);

                        fs.add(f);
                    } else if(lParts[0].equals("mtllib")){
                        // The material file path is taken relative to the model's folder. Errors
                        // inside it are caught there, and materialSet is set even if that parse
                        // failed.
                        parseMaterialsFile(fPath, lParts[1]);
                        materialSet = true;
                    } else if(lParts[0].equals("usemtl")){
                        // A usemtl before any mtllib aborts the whole load and leaves loaded
                        // false, so draw() draws nothing.
                        if(!materialSet){
                            System.err.println("Have not parsed materials file yet, can not assign mats to faces! BAILING OBJ-LOAD!");
                            return;
                        }
                        //find the material and set it
                        String mName = lParts[1];
                        Material m;
                        // A name with no match leaves the previous material in use for the faces
                        // that follow.
                        for(int i = 0; i < materials.size(); i++){
                            m = materials.get(i);
                            if(m.isNamed(mName)){
                                material = m;
                                break;
                            }
                        }
                    } else if(lParts[0].equals("g")){
                        // groups are ignored
                    } else if(lParts[0].equals("#")){
                        // comments are ignored
                    }
                }

                //put the vertices/tex coords/normals into arrays rather than arraylists
                vertices = new float[vs.size()];
                for(int i  = 0; i < vs.size(); i++){
                    vertices[i] = vs.get(i);
                }

                texCoords = new float[vts.size()];
                for(int i  = 0; i < vts.size(); i++){
                    texCoords[i] = vts.get(i);
                }

                normals = new float[vns.size()];
                for(int i  = 0; i < vns.size(); i++){
                    normals[i] = vns.get(i);
                }

                //put the faces into an array rather than an ArrayList
                faces = new Face[fs.size()];
                for(int i  = 0; i < fs.size(); i++){
                    faces[i] = fs.get(i);
                }


                //make the bounding box for this model
                boundingBox = new BoundingBox(0, 0, 0, smallestX, smallestY, smallestZ, biggestX, biggestY, biggestZ);

                // This flag is reached only after every line is parsed and every array is filled.
                loaded = true;
            }catch(Exception e){
                println("Something wierd happened. :/");
            }
        }

        /**
         * Each newmtl line starts a material that the following Ka, Kd, Ks, Ns and map_Kd lines
         * fill in. A property line before any newmtl hits a null material, and the exception stops
         * this file's parse while keeping the materials already added.
         */
        public void parseMaterialsFile(String fPath, String mFilePath){
            String[] lines = null;
            try{
                int nextLine = 0;
                String l = null;
                String[] lParts = null;

                Material material = null;

                lines = loadStrings(fPath+mFilePath);
                while(nextLine < lines.length && (l = lines[nextLine++]) != null){
                    lParts = l.split("\\s"); //split on whitespace
                    if(lParts[0].equals("newmtl")){
                        material = new Material(lParts[1]);
                        materials.add(material);
                    } else if(lParts[0].equals("Ka")){
                        material.ka[0] = Float.parseFloat(lParts[1]);
                        material.ka[1] = Float.parseFloat(lParts[2]);
                        material.ka[2] = Float.parseFloat(lParts[3]);
                    } else if(lParts[0].equals("Kd")){
                        material.kd[0] = Float.parseFloat(lParts[1]);
                        material.kd[1] = Float.parseFloat(lParts[2]);
                        material.kd[2] = Float.parseFloat(lParts[3]);
                    } else if(lParts[0].equals("Ks")){
                        material.ks[0] = Float.parseFloat(lParts[1]);
                        material.ks[1] = Float.parseFloat(lParts[2]);
                        material.ks[2] = Float.parseFloat(lParts[3]);
                    } else if(lParts[0].equals("Ns")){
                        material.ns = Float.parseFloat(lParts[1]);
                    } else if(lParts[0].equals("map_Kd")){
                        // loadImage resolves the texture relative to the model's folder; tex is
                        // the only material value Face.draw uses, and it stays null for a material
                        // with no map_Kd line.
                        material.loadTexture(fPath, lParts[1]); //loads the texture file and sets it as the material
                    } else if(lParts[0].equals("#")){
                        // comments are ignored
                    }
                }
            }catch(Exception e){
                println("Something wierd happened. :/");
            }
        }

        /**
         * Stores the indices of one f line exactly as given, counted from 1 and three per corner;
         * draw turns them into array offsets.
         */
        class Face{
            int[] points;
            int numPoints = 0;

            Material m = null;

            // A face line looks like
            // f 478/478/478 482/482/482 471/471/471 470/470/470 vertex/texture/normal
            Face(String[] fInfo){
                String[] fiInfo = null;
                // indices are stored flat: 1a, 1b, 1c, 2a, 2b, 2c, ...
                ArrayList<Integer> point = new ArrayList<Integer>();
                // Starts at 1 to skip the leading f token.
                for(int i = 1; i < fInfo.length; i++){
                    fiInfo = fInfo[i].split("/"); //split on the / between vertex, texture, normal
                    point.add(Integer.parseInt(fiInfo[0]));
                    point.add(Integer.parseInt(fiInfo[1]));
                    point.add(Integer.parseInt(fiInfo[2]));
                    numPoints++;
                }

                points = new int[point.size()];
                for(int i = 0; i < point.size(); i++){
                    points[i] = point.get(i);
                }
            }

            /**
             * OBJModel.draw calls this between beginShape and endShape, and it emits one vertex
             * per corner. OBJ indices count from 1, so index 478 reads vertices 1431 to 1433 and
             * texture coordinates 954 and 955. The normal index is read only to step past it.
             */
            public void draw() {
                if(m != null){
                    texture(m.tex);

                    int p = 0;
                    while(p < points.length){
                        int v = (points[p++]-1)*3; // *3 cause of x,y,z
                        int vt = (points[p++]-1)*2; // *2 cause of u, v
                        int vn = points[p++];
                        vertex(vertices[v], vertices[v+1], vertices[v+2], texCoords[vt], texCoords[vt+1]);
                    }
                } else {
                    int p = 0;
                    while(p < points.length){
                        int v = (points[p++]-1)*3; // *3 cause of x,y,z
                        int vt = points[p++];
                        int vn = points[p++];
                        vertex(vertices[v], vertices[v+1], vertices[v+2]);
                    }
                }
            }

            public void setMaterial(Material theMaterial){
                m = theMaterial;
            }
        }

        /**
         * Holds the values read from one newmtl block; the three colour arrays start at zero and
         * ns at 0 until their lines are read.
         */
        class Material{
            public String name;
            public float[] ka; // ambient
            public float[] kd; // diffuse
            public float[] ks; // specular
            public float ns;   // specular exponent
            public PImage tex;

            Material(String n){
                ka = new float[3];
                kd = new float[3];
                ks = new float[3];
                ns = 0;
                name = n;
            }

            public void loadTexture(String fPath, String textureFile){
                tex = loadImage(fPath+textureFile);
            }

            /**
             * Matches exactly and case-sensitively; a material with a null name never matches.
             */
            public boolean isNamed(String n){
                if(name == null)
                    return false;

                if(name.equals(n))
                    return true;

                return false;
            }
        }

        /**
         * Each face becomes its own polygon with a separate beginShape and endShape, so faces with
         * any number of corners are drawn as given.
         */
        public void draw(){
            if(!loaded) return;
            // With NORMAL texture mode, the OBJ's 0–1 UVs are used as-is and not treated as
            // pixels.
            textureMode(NORMAL);
            for(int i = 0; i < faces.length; i++){
                beginShape();
                faces[i].draw();
                endShape();
            }
            if(drawBoundingBox){
                boundingBox.draw();
            }
        }
    }

    /**
     * Fixed spheres on the floor. x and y are floor coordinates drawn as world X and Z, and
     * halfSize is the radius used for drawing, for avoidance and for the line-of-sight test.
     */
    class Obstacle{
        float x;
        float y;
        float size;
        float halfSize;
        Obstacle(float _x, float _y, float _size){
            x = _x;
            y = _y;
            size = _size;
            halfSize = size/2f;
        }

        /**
         * This method does nothing, so obstacles keep their setup positions.
         */
        public void update(int now){
        }

        public void draw(){
            pushMatrix();
            fill(0, 0, 1);
            translate(x, 0, y);
            sphere(halfSize);
            popMatrix();
        }
    }

    // Simple visualization of wall
    public class BoundingBox extends GameObject
    {
        /**
         * Extents in the box's local space; draw translates by pos first. The no-argument and
         * position-only constructors leave all six extents at 0.
         */
        float minX = 0.0f, maxX = 0.0f;
        float minY = 0.0f, maxY = 0.0f;
        float minZ = 0.0f, maxZ = 0.0f;

        /**
         * Face colours as packed color ints; each face's fill pairs one of them with alphaColor.
         */
        int cBack;
        int cFront;
        int cRight;
        int cLeft;
        int cTop;
        int cBottom;
        float alphaColor;

        BoundingBox()
        {
            super(0.0f, 0.0f, 0.0f);
            cBack = color(1.0f, 0.0f, 0.0f);
            cFront = color(0.0f, 1.0f, 0.0f);
            cRight = color(0.0f, 0.0f, 1.0f);
            cLeft = color(1.0f, 1.0f, 0.0f);
            cTop = color(0.0f, 1.0f, 1.0f);
            cBottom = color(1.0f, 0.0f, 1.0f);
            alphaColor = 0.25f;
        }

        BoundingBox(float x, float y, float z)
        {
            super(x, y, z);
            cBack = color(1.0f, 0.0f, 0.0f);
            cFront = color(0.0f, 1.0f, 0.0f);
            cRight = color(0.0f, 0.0f, 1.0f);
            cLeft = color(1.0f, 1.0f, 0.0f);
            cTop = color(0.0f, 1.0f, 1.0f);
            cBottom = color(1.0f, 0.0f, 1.0f);
            alphaColor = 0.25f;
        }

        /**
         * This constructor takes the largest corner before the smallest. The face methods only use
         * min and max as opposite corners, so swapped extents still give the same six quads, with
         * the face colours on opposite sides.
         */
        BoundingBox(float x, float y, float z, float bigX, float bigY, float bigZ, float smallX, float smallY, float smallZ)
        {
            super(x, y, z);
            cBack = color(1.0f, 0.0f, 0.0f);
            cFront = color(0.0f, 1.0f, 0.0f);
            cRight = color(0.0f, 0.0f, 1.0f);
            cLeft = color(1.0f, 1.0f, 0.0f);
            cTop = color(0.0f, 1.0f, 1.0f);
            cBottom = color(1.0f, 0.0f, 1.0f);
            alphaColor = 0.25f;


            maxX = bigX;
            maxY = bigY;
            maxZ = bigZ;
            minX = smallX;
            minY = smallY;
            minZ = smallZ;
        }

        /**
         * Each face method fills one quad at the min or max of one axis. With the playpen's
         * extents, drawBottom sits at maxY = 0 and is the white floor, while drawTop sits at minY
         * = -1000.
         */
        public void drawBack(){
            fill(cBack, alphaColor);
            beginShape();
            vertex(minX, minY, minZ);
            vertex(maxX, minY, minZ);
            vertex(maxX, maxY, minZ);
            vertex(minX, maxY, minZ);
            endShape();
        }

        public void drawFront(){
            fill(cFront, alphaColor);
            beginShape();
            vertex(minX, minY, maxZ);
            vertex(maxX, minY, maxZ);
            vertex(maxX, maxY, maxZ);
            vertex(minX, maxY, maxZ);
            endShape();
        }


        public void drawRight(){
            fill(cRight, alphaColor);
            beginShape();
            vertex(minX, minY, minZ);
            vertex(minX, minY, maxZ);
            vertex(minX, maxY, maxZ);
            vertex(minX, maxY, minZ);
            endShape();
        }


        public void drawLeft(){
            fill(cLeft, alphaColor);
            beginShape();
            vertex(maxX, minY, minZ);
            vertex(maxX, minY, maxZ);
            vertex(maxX, maxY, maxZ);
            vertex(maxX, maxY, minZ);
            endShape();
        }


        public void drawTop(){
            fill(cTop, alphaColor);
            beginShape();
            vertex(minX, minY, minZ);
            vertex(maxX, minY, minZ);
            vertex(maxX, minY, maxZ);
            vertex(minX, minY, maxZ);
            endShape();
        }


        public void drawBottom(){
            fill(cBottom, alphaColor);
            beginShape();
            vertex(minX, maxY, minZ);
            vertex(maxX, maxY, minZ);
            vertex(maxX, maxY, maxZ);
            vertex(minX, maxY, maxZ);
            endShape();
        }

        /**
         * Translates without push or pop, so the caller has to restore the matrix, as drawScene
         * does.
         */
        public void draw(){

            translate(pos.col[X], pos.col[Y], pos.col[Z]);

            drawBack();
            drawFront();
            drawLeft();
            drawRight();
            drawTop();
            drawBottom();
        }

    }

    // test object to be a cube for prototyping and texturing and so forth
    public class Cube extends GameObject
    {

        Cube(float x, float y, float z){
            super(x, y, z);

        }

        /**
         * Scaling by 10 turns the ±1 corners into a 20-unit cube. QUADS takes every four vertices
         * as one face, so the 24 vertices give six faces, and the fill before each vertex gives
         * that corner its own colour.
         */
        public void draw(){
            translate(pos.col[X], pos.col[Y], pos.col[Z]);

            scale(10);
            beginShape(QUADS);

            fill(0, 1, 1); vertex(-1,  1,  1);
            fill(1, 1, 1); vertex( 1,  1,  1);
            fill(1, 0, 1); vertex( 1, -1,  1);
            fill(0, 0, 1); vertex(-1, -1,  1);
            fill(1, 1, 1); vertex( 1,  1,  1);
            fill(1, 1, 0); vertex( 1,  1, -1);
            fill(1, 0, 0); vertex( 1, -1, -1);
            fill(1, 0, 1); vertex( 1, -1,  1);
            fill(1, 1, 0); vertex( 1,  1, -1);
            fill(0, 1, 0); vertex(-1,  1, -1);
            fill(0, 0, 0); vertex(-1, -1, -1);
            fill(1, 0, 0); vertex( 1, -1, -1);
            fill(0, 1, 0); vertex(-1,  1, -1);
            fill(0, 1, 1); vertex(-1,  1,  1);
            fill(0, 0, 1); vertex(-1, -1,  1);
            fill(0, 0, 0); vertex(-1, -1, -1);
            fill(0, 1, 0); vertex(-1,  1, -1);
            fill(1, 1, 0); vertex( 1,  1, -1);
            fill(1, 1, 1); vertex( 1,  1,  1);
            fill(0, 1, 1); vertex(-1,  1,  1);
            fill(0, 0, 0); vertex(-1, -1, -1);
            fill(1, 0, 0); vertex( 1, -1, -1);
            fill(1, 0, 1); vertex( 1, -1,  1);
            fill(0, 0, 1); vertex(-1, -1,  1);
            endShape();
        }
    }



    /**
     * Base for the objects kept in objList. The first two constructors make pos a point with W 1,
     * while the third keeps the caller's vector itself, so later changes to that vector move the
     * object.
     */
    public abstract class GameObject
    {
        vec4 pos;
        boolean tagged;

        GameObject()
        {
            pos = new vec4(0, 0, 0, 1);
            tagged = false;
        }

        GameObject(float x, float y, float z){
            pos = new vec4(x, y, z, 1);
        }

        GameObject(vec4 p)
        {
            pos = p;
        }

        public void draw()
        {
        }

        /**
         * Always returns 0; neither BoundingBox nor Cube overrides it.
         */
        public int getMessage(int message, long millisStartTime){ return 0; }

        public boolean isTagged() { return tagged; }
    }

    /**
     * Camera state for draw: pos is the eye, forward and up feed camera(), and right is kept as
     * forward × up for strafing and as the axis for pitching.
     */
    public class Viewport {
        public float w;
        public float h;

        /**
         * Inside Viewport these shadow the applet's mouseX and mouseY; only setMousePosition and
         * reset write them.
         */
        public float mouseX;
        public float mouseY;

        public vec4 forward;
        public vec4 up;
        public vec4 right;
        public vec4 pos;
        public vec4 startPos;

        Viewport(int viewportW, int viewportH){
            w = viewportW;
            h = viewportH;
            startPos = new vec4(0.0f, 0.0f, 0.0f, 1.0f);
            reset();
        }

        Viewport(int viewportW, int viewportH, float x, float y, float z){
            w = viewportW;
            h = viewportH;
            startPos = new vec4(x, y, z, 1);
            reset();
        }

        // resets the vector orientation positions
        public void reset(){
            // Copies startPos component by component, so later moves of pos leave the start point
            // for the next reset untouched.
            pos = new vec4(startPos.col[X], startPos.col[Y], startPos.col[Z], startPos.col[W]);

            forward = new vec4(0.0f, 0.0f, -1.0f, 0.0f);
            up = new vec4(0.0f, 1.0f, 0.0f, 0.0f);
            // From forward (0, 0, -1) and up (0, 1, 0), the cross product gives right = (1, 0, 0).
            right = crossProduct(forward, up).normalize();

            mouseX = 0;
            mouseY = 0;
        }

        public void setPosition(float ax, float ay, float az){
            pos.col[X] = ax;
            pos.col[Y] = ay;
            pos.col[Z] = az;
        }


        public void setMousePosition(float x, float y){
            mouseX = x;
            mouseY = y;
        }

        /**
         * Yaws by y degrees about world Y first, then pitches by x degrees about the yawed right
         * vector, both with negated angles. forward and up go through the combined matrix, and
         * right is then rebuilt as forward × up. Each call adds to the current orientation, so
         * calls accumulate.
         */
        public void rotate(float x, float y){
            mat4 yAxisRot = makeRot3D(new vec4(0, 1, 0, 0), -y); // rotation around the world up axis
            right = matMult(yAxisRot, right).normalize(); // right vector needs to be updated with regard to the new up vector
            mat4 xAxisRot = makeRot3D(right, -x); // we can now know the correct right vector to rotate correctly around
            mat4 xyRot = matMult(yAxisRot, xAxisRot); // combine the x, y rotations into one
            forward = matMult(xyRot, forward).normalize();
            up = matMult(xyRot, up).normalize();
            right = crossProduct(forward, up).normalize();
        }

        public void printStatus(){
            print("ViewPort, pos=<"+pos.col[X]+", "+pos.col[Y]+", "+pos.col[Z]+", "+pos.col[W]+">"+
                      ", forward=<"+forward.col[X]+", "+forward.col[Y]+", "+forward.col[Z]+", "+forward.col[W]+">"+
                      ", up=<"+up.col[X]+", "+up.col[Y]+", "+up.col[Z]+", "+up.col[W]+">"+
                      ", right=<"+right.col[X]+", "+right.col[Y]+", "+right.col[Z]+", "+right.col[W]+">\n\n");
        }
    }

    // Seeker
    // Seeks the attractor, hides behind the closest obstacle when it can see the detractor,
    // avoids obstacles and other seekers, and wanders when far from its target.

    int seekerIDs = 0;

    /**
     * Each update chooses SEEK_TARGET or FLEE_TARGET and a target point, blends steering vectors
     * into one step scaled by speed, and clamps the result to the walls.
     */
    class Seeker{
        public static final int SEEK_TARGET = 0;
        public static final int FLEE_TARGET = 1;

        /**
         * size is 10 and halfSize 5. size squared scales the push from other seekers in avoidAll,
         * and halfSize is the distance within which seek stops pulling.
         */
        public static final float size = 10.0f;
        public static final float halfSize = size/2;

        /**
         * Taken from the shared seekerIDs counter; the seeker with id 0 prints its line-of-sight
         * test for each obstacle that passes the box check.
         */
        int id = 0;

        int state = SEEK_TARGET;
        float x, y;
        float oldX, oldY;

        /**
         * myTarget is the point the current state steers by. myAttractor and myDetractor are
         * copies that pollMouse writes into every seeker, and the set flags record that the
         * matching button has been pressed at least once.
         */
        float myTargetX = 0;
        float myTargetY = 0;
        float myAttractorX = -1;
        float myAttractorY = -1;
        float myDetractorX = -1;
        float myDetractorY = -1;
        boolean attractorSet = false;
        boolean detractorSet = false;
        float speed = 10;
        float angle = 0;

        //behaviour weights
        float seekWeight = 1.0f;
        float obstacleWeight = 1.0f;
        float wanderWeight = 0.05f;

        float seekCap = 1.0f;
        float obstacleCap = 1.0f;
        float wanderCap = 1.0f;


        //obstacle avoidance stuff
        float obstacleMag = 1.0f;
        float obstacleReach = 5 * speed;

        /**
         * seek writes this each step and wander reads it in the same step, so seek has to run
         * before wander.
         */
        float myDistanceToTarget = 0;
        /**
         * At this distance seek's pull drops to zero, and wander starts at three times it, 90.
         */
        float curiosityDistance = 30;

        // how far we like to hide behind the wall/whatever's radius
        float hideRadiusOffset = 5;

        boolean DRAW_LINE_OF_SIGHT = false;

        /**
         * Attractor, detractor and target all start at the spawn point, so before any click the
         * seeker has nothing to move toward.
         */
        public Seeker(float ax, float ay){
            id = seekerIDs++;// keep on incrementing
            x = ax;
            y = ay;

            myTargetX = x;
            myTargetY = y;

            myAttractorX = x;
            myAttractorY = y;
            myDetractorX = x;
            myDetractorY = y;
        }

        public void draw(){
            pushMatrix();
            translate(x, 0, y);
            // The model is drawn at a quarter of its authored size. critterModel is shared by all
            // seekers.
            scale(0.25f);
            rotateY(-angle+(PI/2));
            critterModel.draw();
            popMatrix();
        }

        /**
         * State and target are chosen first because both behaviours read myTargetX and myTargetY.
         * The wall clamp comes last, so a step that crossed a wall is pulled back in the same
         * frame.
         */
        public void update(int now){
            determineState();
            switch(state){
                case SEEK_TARGET:
                    behaviourSeekTargetAndAvoidObstacles(now);
                    break;
                case FLEE_TARGET:
                    behaviourHideBehindObstacles(now);
                    break;
            }
            checkBounds();
        }

        /**
         * Line of sight decides the state here. determineByClosest is a distance-based alternative
         * with the same handling when only one point, or neither, is set.
         */
        public void determineState(){
            // flee if I can see the detractor, otherwise go for the attractor
            determineByLineOfSight();
        }

        /**
         * With only the attractor set the seeker seeks it, and with only the detractor set it
         * flees. With both set it flees only when no obstacle blocks the straight line to the
         * detractor.
         */
        public void determineByLineOfSight(){
            // neither is set? Then stay where we are
            if(!attractorSet && !detractorSet){
                state = SEEK_TARGET;
                myTargetX = x;
                myTargetY = y;
                return;
            }

            // is only one of attractor or detractor set?
            if(attractorSet ^ detractorSet && !(attractorSet && detractorSet)){
                if(attractorSet) {
                    state = SEEK_TARGET;
                    myTargetX = myAttractorX;
                    myTargetY = myAttractorY;
                } else {
                    state = FLEE_TARGET;
                    myTargetX = myDetractorX;
                    myTargetY = myDetractorY;
                }

                return;
            }

            // both are set: can we see the detractor?
            float lx, ly; // looker
            float dx, dy; // detractor
            lx = x;
            ly = y;
            dx = myDetractorX;
            dy = myDetractorY;
            float ldx = dx-lx;
            float ldy = dy-ly;
            // This is the squared length of the sight line and serves as the quadratic's l term.
            // If the seeker stands exactly on the detractor it is 0, the quadratic degenerates,
            // and the discriminant is m*m, which is always >= 0, so any obstacle passing the box
            // check counts as blocking.
            //    l = (x2 - x1)^2 + (y2 - y1)^2
            float l = ldx*ldx + ldy*ldy;

            // For the line through p1=(x1, y1) and p2=(x2, y2) and a circle at p3=(x3, y3) with radius r,
            // the intersection is a quadratic l*t^2 + m*t + n = 0; it has a solution when m^2 - 4*l*n >= 0

            for(Obstacle o : obstacles){
                // does the line between the seeker and the detractor intersect the obstacle
                float sx = o.x;
                float sy = o.y;
                float sr = o.halfSize;
                // does the obstacle bounding box overlap the bounding box of the seeker and the detractor?
                if(!(sx-sr > lx && sx-sr > dx)    // obstacle entirely to the right
                && !(sx+sr < lx && sx+sr < dx)    // obstacle entirely to the left
                && !(sy-sr > ly && sy-sr > dy)    // obstacle entirely below
                && !(sy+sr < ly && sy+sr < dy))    // obstacle entirely above
                {
                    //    m = 2*( ((x2 - x1) * (x1 - x3)) + ((y2 - y1) * (y1 - y3)) )
                    float m = 2*( ((dx - lx) * (lx - sx)) + ((dy - ly) * (ly - sy)) );

                    //    n = (x1 - x3)^2 + (y1 - y3)^2 - r^2
                    float n = ((lx - sx)*(lx - sx) + (ly - sy)*(ly - sy) - sr*sr);

                    //    I = m^2 - 4*l*n
                    float I = m*m - 4*l*n;
                    // Example: seeker (0, 0), detractor (100, 0) and obstacle (50, 10) with radius
                    // 25 give l = 10000, m = -10000 and n = 1975. So I = 100000000 - 79000000 =
                    // 21000000, which is at least 0, and sight is blocked.
                    if(id == 0)
                        println("I= "+(I >= 0)+", "+"p1=("+lx+","+ly+"), "+"p2=("+dx+","+dy+"), "+"p3=("+sx+","+sy+"), disc="+I);

                    if(I >= 0)
                    {
                        // the line of sight is blocked
                        if(DRAW_LINE_OF_SIGHT){
                            stroke(0, 1, 0);
                            strokeWeight(10);
                            line(lx, -10, ly, dx, -10, dy);
                            noStroke();
                        }

                        // The first blocking obstacle ends the search, and the seeker goes for the
                        // attractor.
                        state = SEEK_TARGET;
                        myTargetX = myAttractorX;
                        myTargetY = myAttractorY;
                        return;
                    }
                }
            }

            // the detractor is visible
            if(DRAW_LINE_OF_SIGHT){
                stroke(1, 0, 0);
                strokeWeight(10);
                line(lx, -10, ly, dx, -10, dy);
                noStroke();
            }

            state = FLEE_TARGET;
            myTargetX = myDetractorX;
            myTargetY = myDetractorY;
        }

        // determine if we run or chase based on distances
        public void determineByClosest(){
            // neither is set? Then stay where we are
            if(!attractorSet && !detractorSet){
                state = SEEK_TARGET;
                myTargetX = x;
                myTargetY = y;
                return;
            }

            // is only one of attractor or detractor set?
            if(attractorSet ^ detractorSet && !(attractorSet && detractorSet)){
                if(attractorSet) {
                    state = SEEK_TARGET;
                    myTargetX = myAttractorX;
                    myTargetY = myAttractorY;
                } else {
                    state = FLEE_TARGET;
                    myTargetX = myDetractorX;
                    myTargetY = myDetractorY;
                }

                return;
            }

            // both are set, now compare squared distances:
            // chase the attractor if it is much closer than the detractor, else run
            float currentLen;
            float toAttractorLen;
            float toDetractorLen;
            float dx;
            float dy;

            dx = (x - myAttractorX);
            dy = (y - myAttractorY);
            toAttractorLen = dx*dx + dy*dy;
            dx = (x - myDetractorX);
            dy = (y - myDetractorY);
            toDetractorLen = dx*dx + dy*dy;

            // Seeking wins when the attractor's squared distance is under half the detractor's,
            // that is, when the attractor is nearer than about 0.71 of the detractor's distance.
            // Distances 100 and 200 give 10000 against 20000, so the seeker seeks; 150 and 200
            // give 22500 against 20000, so it flees.
            currentLen = toDetractorLen * 0.5f;

            if(toAttractorLen < currentLen){
                // the carrot!
                state = SEEK_TARGET;
                myTargetX = myAttractorX;
                myTargetY = myAttractorY;
            } else {
                // that pesky stick!
                state = FLEE_TARGET;
                myTargetX = myDetractorX;
                myTargetY = myDetractorY;
            }
        }

        //make sure we stay in bounds
        public void checkBounds(){
            // Clamps each axis separately to the wall values set in setup; x 1020 becomes 1014,
            // and y -3 becomes 10.
            if(x < WEST_WALL)
                x = WEST_WALL;
            else if (x > EAST_WALL)
                x = EAST_WALL;

            if(y < NORTH_WALL)
                y = NORTH_WALL;
            else if (y > SOUTH_WALL)
                y = SOUTH_WALL;
        }

        /**
         * Adds seek, avoidance and wander with their weights into dir, leaving out avoidance or
         * wander when its method returned null. The sum is not normalised, so a step can be longer
         * than speed when the vectors line up.
         */
        public void behaviourSeekTargetAndAvoidObstacles(int now){
            float[] seek = seek(now, myTargetX, myTargetY);
            float[] avoid = obstacleAvoidance(now);
            float[] wander = wander(now);
            float[] dir = {seek[0]*seekWeight + (avoid!=null?avoid[0]*obstacleWeight:0) + (wander!=null?wander[0]*wanderWeight:0),
                           seek[1]*seekWeight + (avoid!=null?avoid[1]*obstacleWeight:0) + (wander!=null?wander[1]*wanderWeight:0)};

            float mag = sqrt(seek[0]*seek[0] + seek[1]*seek[1]);
            if(mag == 0){
                seek[0] = 0;
                seek[1] = 0;
            } else {
                seek[0] /= mag;
                seek[1] /= mag;
            }

            oldX = x;
            oldY = y;
            // The step is dir times speed, which is 10; for dir (0.5, 0) the seeker moves 5 units
            // along x.
            x += dir[0]*speed;
            y += dir[1]*speed;

            // Heading of the step actually taken. When the step is zero, atan2(0, 0) returns 0, so
            // angle becomes 0.
            angle = atan2(y-oldY, x-oldX);
        }

        /**
         * Returns the unit direction to the target, scaled by a strength m. m is 0 within halfSize
         * (5 units) and otherwise min(1, |d - curiosityDistance| / 100). At d = 80, m = 0.5; at d
         * = 20, m = 0.1; at exactly 30, m = 0; from 130 on, m = 1.
         */
        public float[] seek(int now, float targetX, float targetY){
            float[] dir = getDir(x, y, targetX, targetY);
            float dx = targetX-x;
            float dy = targetY-y;
            myDistanceToTarget = sqrt( (dx*dx) + (dy*dy) );
            float m = 0; // by default we do not move when the target is this close

            if(myDistanceToTarget > halfSize){ //is the target too close?
                //a bit of curiosity can never hurt
                float k = myDistanceToTarget - curiosityDistance; //am i far enough away to be curious?
                k /= 100.0f;

                m = min(1, abs(k));
            }
            dir[0] *= m;
            dir[1] *= m;
            return dir;
        }

        public float[] obstacleAvoidance(int now){
            return avoidAll(now);
        }

        /**
         * Pushes away from every obstacle and every other seeker, each push pointing from the
         * other body toward this one. Each push is capped per component before summing, but the
         * total is not capped. Returns null only when there are no obstacles, and then other
         * seekers are not avoided either.
         */
        public float[] avoidAll(int now){
            if(obstacles.length == 0) return null;

            float[] avoid = new float[2];
            avoid[0] = 0;
            avoid[1] = 0;
            for(Obstacle o : obstacles){
                float dx = o.x-x;
                float dy = o.y-y;
                float dSqr = dx*dx + dy*dy;
                float d = sqrt(dSqr);
                if(d != 0){
                    // The push falls off with the square of the distance, scaled by the obstacle's
                    // radius squared. For halfSize 50 at d=100, m=0.25. Each component of the push
                    // is capped to -1…1.
                    float m = o.halfSize*o.halfSize / dSqr;
                    avoid[0] -= constrain((dx/d)*m, -1, 1);
                    avoid[1] -= constrain((dy/d)*m, -1, 1);
                }
            }
            // Seekers earlier in the array have already moved this frame, so their new positions
            // are used here; later ones are still at last frame's positions.
            for(Seeker s : seekers){
                if(s == this) continue;
                float dx = s.x-x;
                float dy = s.y-y;
                float dSqr = dx*dx + dy*dy;
                float d = sqrt(dSqr);
                if(d != 0){
                    // For seekers the scale is size squared, 100: at distance 20 the push is 0.25,
                    // and at 10 it is 1.
                    float m = size*size / dSqr;
                    avoid[0] -= constrain((dx/d)*m, -1, 1);
                    avoid[1] -= constrain((dy/d)*m, -1, 1);
                }
            }
            return avoid;
        }

        /**
         * Pushes straight away from the nearest obstacle with strength halfSize / d times
         * obstacleMag; for halfSize 50 at d = 100 that is 0.5.
         */
        public float[] avoidClosest(int now){
            if(obstacles.length == 0) return null;

            Obstacle closest = getClosestObstacle(x, y);

            if(closest == null) return null;

            float dx = closest.x-x;
            float dy = closest.y-y;
            float d = sqrt(dx*dx + dy*dy);

            float m = max(0, closest.halfSize/d * obstacleMag);
            float[] dir = getDir(x, y, closest.x, closest.y);
            dir[0] *= -m;
            dir[1] *= -m;
            return dir;
        }

        /**
         * Compares squared distances, which sort the same way as real ones. Ties keep the earlier
         * obstacle, and an empty array gives null.
         */
        public Obstacle getClosestObstacle(float px, float py){
            //let's find the nearest obstacle
            float dist = Float.POSITIVE_INFINITY;
            Obstacle closest = null;

            for(Obstacle o : obstacles){
                float dx = o.x-px;
                float dy = o.y-py;
                float d = dx*dx + dy*dy;
                if(d < dist){
                    dist = d;
                    closest = o;
                }
            }

            return closest;
        }

        /**
         * Past three curiosity distances (90 units) it returns a unit vector toward a random point
         * in the window, drawn anew on every call. Closer than that it returns null and adds
         * nothing.
         */
        public float[] wander(int now){
            // we have to be a little too far from our target
            float[] dir = null;

            if(myDistanceToTarget > curiosityDistance*3){
                dir = getDir(x, y, random(width), random(height));
            }

            return dir;
        }

        /**
         * Returns the unit vector from source to destination, or (0, 0) when the two coincide;
         * from (0, 0) to (3, 4) it gives (0.6, 0.8).
         */
        public float[] getDir(float sourceX, float sourceY, float destX, float destY){
            //we provide the direction from one point to the other
            float dx, dy, mag, xdir, ydir;

            //now it's easy to get the direction
            dx = destX-sourceX;
            dy = destY-sourceY;
            mag = sqrt(dx*dx + dy*dy);

            if(mag == 0){
                xdir = 0;
                ydir = 0;
            } else {
                xdir = min(1, dx/mag);
                ydir = min(1, dy/mag);
            }
            return new float[] {xdir, ydir};
        }


        float hideDistance = 100.0f;
        /**
         * Runs in FLEE_TARGET, where myTarget holds the detractor. It seeks a point behind the
         * obstacle nearest the seeker, as seen from the detractor, with seek doubled and avoidance
         * halved in the blend.
         */
        public void behaviourHideBehindObstacles(int now){
            //find nearest obstacle to myself
            Obstacle closest = getClosestObstacle(x, y);

            // With no obstacles the seeker does not move this frame.
            if(closest == null) return;

            // steer towards the hiding spot behind the obstacle
            float[] seek = hideFromObject(now, myTargetX, myTargetY, closest.x, closest.y, closest.halfSize+hideRadiusOffset);
            float[] avoid = obstacleAvoidance(now);
            float[] wander = wander(now);
            float[] dir = {seek[0]*2*seekWeight + (avoid!=null?avoid[0]*0.5f*obstacleWeight:0) + (wander!=null?wander[0]*wanderWeight:0),
                           seek[1]*2*seekWeight + (avoid!=null?avoid[1]*0.5f*obstacleWeight:0) + (wander!=null?wander[1]*wanderWeight:0)};

            float mag = sqrt(seek[0]*seek[0] + seek[1]*seek[1]);
            if(mag == 0){
                seek[0] = 0;
                seek[1] = 0;
            } else {
                seek[0] /= mag;
                seek[1] /= mag;
            }

            oldX = x;
            oldY = y;
            x += dir[0]*speed;
            y += dir[1]*speed;

            angle = atan2(y-oldY, x-oldX);
        }

        // tells us the position needed to hide from an object
        public float[] hideFromObject(int now, float sourceX, float sourceY, float hideX, float hideY, float radius){
            // vector from source, hider
            float dx = hideX-sourceX;
            float dy = hideY-sourceY;
            float d = sqrt(dx*dx + dy*dy);

            // move out just beyond the hiding circle on the vector
            float m = (d != 0.0f)?min(1, radius/d):0.0f;
            float destX = dx * m + hideX;
            float destY = dy * m + hideY;

            //seek the hiding point
            return seek(now, destX, destY);
        }
    }

    /**
     * Starts the sketch through PApplet.main, naming this class so Processing can create it and
     * call settings, setup and draw.
     */
    static public void main(String[] passedArgs) {
        String[] appletArgs = new String[] { "--bgcolor=#DFDFDF", "CrittersServerProcessing" };
        PApplet.main(appletArgs);
    }
}
