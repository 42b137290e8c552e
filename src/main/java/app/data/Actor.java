package app.data;

/**
 * One fighter on the field, the player or an enemy. GameScreen reads and sets most fields itself;
 * this class gives an actor its kind, animation table and stats in setup, and once per frame
 * update steps the animation and moves the actor.
 */
public class Actor {
    /**
     * Sprite kind 0 to 11. It indexes GameData.frameTable and the per-kind tables of GameData and
     * GameScreen; kinds 0 and 1 are player kinds.
     */
    public byte kind;
    /**
     * Sprite slot of the kind, GameData.spriteSets[kind], which is also the number of its image
     * file: 2 and 3 are the boss sheets and 5 the generals' sheet.
     */
    public byte spriteSlot;
    /**
     * Index into GameData.generalNames.
     */
    public short nameId;
    /**
     * The enemyStats row of a story enemy; set by GameScreen, not read here.
     */
    public short variant;
    /**
     * GameData.frameTable[kind]: per action a list of frames, each frame {image, ticks}. The image
     * number indexes GameScreen's frameParts, hitFrames and bodyBoxes for the kind.
     */
    public short[][][] animations;
    /**
     * Action playing now and the one asked for; update moves from one to the other. frame is
     * the row of animations[action] on screen and frameTick the ticks spent on it so far.
     */
    public int action;
    public int nextAction;
    public int frame;
    public int frameTick;
    /**
     * Feet position in world pixels, and where it was before update last moved it.
     */
    public int posX;
    public int posY;
    private int lastX;
    private int lastY;
    /**
     * 0 faces and walks toward larger x, 1 toward smaller x. drawFacing is the side drawn and
     * used for the boxes. verticalDir 1 walks up (smaller y) in action 2, 0 walks down.
     */
    public int facing;
    public int drawFacing;
    public int verticalDir;
    public int hp;
    public int maxHp;
    public int attack;
    public int critChance;
    public int damage;
    /**
     * critical and reward are kept for GameScreen, which sets or reads them; not used here.
     */
    public boolean critical;
    public int reward;
    /**
     * Enemy state machine of GameScreen.updateEnemies; aiTimer counts down once per update.
     */
    public byte aiState;
    public byte aiTimer;
    /**
     * Kinds 10 and 11, the ones with usesCooldown, attack only while attackCooldown, counted down
     * by update, is below 0; an attack restarts it at cooldownLength.
     */
    public int attackCooldown;
    public int cooldownLength = 40;
    public boolean usesCooldown;
    public boolean normalAttack;
    public boolean rageAttack;
    /**
     * Equal to deathTimerMax while alive. update takes it one below once hp is gone, and
     * GameScreen counts it down from there.
     */
    public int deathTimer;
    public int deathTimerMax = 30;
    public boolean visible;
    /**
     * False until the actor has walked into the room's walk area; the player keeps it false.
     */
    public boolean entered;
    public boolean onScreen;
    /**
     * Set by GameScreen.setPaused; not read here.
     */
    public boolean paused;
    public int hitLeft;
    public int hitRight;
    public int hitTop;
    public int hitBottom;
    public int bodyLeft;
    public int bodyRight;
    /**
     * Action and facing an enemy walks in with while it has not entered.
     */
    public byte entryAction;
    public byte entryDirection;
    /**
     * Projectile row this actor fired last, or -1; kept by GameScreen.
     */
    public byte projectileSlot;
    /**
     * Push per tick during action 6, across (negative is backward) and in depth.
     */
    public int knockbackX;
    public int knockbackY;
    /**
     * Copied into the draw list by GameScreen; not set here.
     */
    public int height;
    public int effectFrame;
    /**
     * World position of the overlay drawn over actions 5 to 7: the feet plus the first
     * GameData.partOffsets entry of the image on screen, mirrored for drawFacing 1.
     */
    public int drawOffsetX;
    public int drawOffsetY;
    /**
     * Indexed by facing. Moves use x - sign * distance, as in GameScreen.
     */
    private byte[] directionSigns = new byte[]{-1, 1};

    /**
     * Makes this a fresh actor of a kind at (x, y), starting action. A variant of 0 or more takes
     * attack and hp from GameData.enemyStats[variant] ({attack, hp}); -1 leaves them to the caller.
     */
    public void setup(int kind, int action, int variant, int x, int y) {
        this.kind = (byte) kind;
        this.spriteSlot = GameData.spriteSets[kind];
        this.animations = GameData.frameTable[kind];
        if (variant >= 0) {
            this.attack = GameData.enemyStats[variant][0];
            this.maxHp = GameData.enemyStats[variant][1];
        }
        this.usesCooldown = kind >= 10;
        this.normalAttack = true;
        this.rageAttack = false;
        this.respawn(action, x, y);
    }

    /**
     * Brings the actor back at (x, y) in action with full hp, alive, visible and not yet entered.
     */
    public void respawn(int action, int x, int y) {
        this.posX = x;
        this.posY = y;
        this.hp = this.maxHp;
        this.deathTimer = this.deathTimerMax;
        this.visible = true;
        this.entered = false;
        this.action = action;
        this.nextAction = action;
        this.frame = 0;
        this.frameTick = 0;
    }

    /**
     * One frame. Actions 0 to 4 give way to next at once; any other action first plays to the end
     * of its last frame, then next starts, or the same action starts over. Action 1 walks across
     * and action 2 in depth by the kind's GameData.walkSpeeds, and action 6 is pushed
     * by the knockback.
     */
    public void update(int next) {
        this.lastX = this.posX;
        this.lastY = this.posY;
        this.aiTimer--;
        this.attackCooldown--;
        if (this.hp <= 0 && this.deathTimer == this.deathTimerMax) {
            this.deathTimer--;
        }
        if (next != this.action && this.action < 5) {
            this.action = next;
            this.frame = 0;
            this.frameTick = 0;
        } else if (++this.frameTick >= this.animations[this.action][this.frame][1]) {
            this.frameTick = 0;
            if (++this.frame >= this.animations[this.action].length) {
                this.frame = 0;
                this.action = next;
            }
        }
        if (this.action == 1) {
            this.posX -= this.directionSigns[this.facing] * GameData.walkSpeeds[this.kind][0];
        } else if (this.action == 2) {
            this.posY += this.verticalDir == 1 ? -GameData.walkSpeeds[this.kind][1] : GameData.walkSpeeds[this.kind][1];
        } else if (this.action == 6) {
            this.posX -= this.directionSigns[this.facing] * this.knockbackX;
            this.posY += this.knockbackY;
        }
        short[] offset = GameData.partOffsets[this.kind][this.animations[this.action][this.frame][0]][0];
        this.drawOffsetX = this.posX - this.directionSigns[this.drawFacing] * offset[0];
        this.drawOffsetY = this.posY + offset[1];
    }

    /**
     * Puts the actor back where it stood before the last update moved it.
     */
    public void restorePosition() {
        this.posX = this.lastX;
        this.posY = this.lastY;
    }
}
