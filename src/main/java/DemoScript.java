/**
 * Plays a scripted demo fight: the player and up to three enemies follow fixed tables of action
 * rows, and the camera scrolls to follow them. applyConfig and computeTotals must run before
 * update. computeTotals turns each row's last column (a duration) into running totals. update is
 * then called once per frame. It applies the current player row whenever the player's state is 0,
 * counts that step and advances rows. It drives enemies through updateEnemies, spawns enemies and
 * shows hint messages at fixed step counts, and recomputes the scroll position. After the last
 * player row it ends the demo, switches scene and resets every counter so the script can replay.
 */
public final class DemoScript {

    /**
     * Three rows of ten values. applyConfig hands this array to Enemy.infoData with a row length
     * of 10, so spawnEnemies sees 3 rows and spawns up to three enemies, using row i for script i.
     */
    private static short[] enemyInfo =
        {2,2,1,1,250,-221,135,30,-1,250,
        2,2,1,1,300,-221,170,60,-1,250,
        2,2,1,1,250,-221,200,30,-1,250
        }; 
    /**
     * Indexed by hint position: message i is shown when stepCounter equals hintSteps[i], so this
     * array and hintSteps must keep the same length. Each text starts with a digit and uses \f
     * between segments; showDialog receives the raw string.
     */
    private static String[] messages =
        {
            "0……？？？！！！", 
            "0看情况似乎是中埋伏了，这些家伙果然是无所不在啊。\f2可恶的人类，这回看你往哪跑。\f0只凭你们这几只弱小的地精就想困住我？\f2居然敢小看我们，杀了这个人类！",
            "2哼，我们走着瞧！撤退！！！\f0……",
            "0总算把任务完成了，该回营地好好休息几天了。"};
    /**
     * Each entry is compared for equality with stepCounter after every update call, and a match
     * calls spawnEnemies.
     */
    private static int[] spawnSteps = {30}; //刷出敌人的步数
    private static int[] hintSteps = {15,50,82,133}; //显示提示的步数
    /**
     * Running sums of the roleSteps durations built by computeTotals: 12, 32, 33, 53, … up to 146.
     * A row is finished once stepCounter reaches its entry.
     */
    private static int[] roleStepTotals;
    //每行: 动作, setFacing参数, 方向标志(0为true), 三个速度参数, ..., 最后一项为持续步数
    private static int[][] roleSteps = {
        {1,1,0,4,0,250,0,0,165,12},
        {0,1,0,0,0,0,0,0,165,20},
        {1,0,1,7,0,0,0,0,165,1},
        {0,1,0,0,0,0,0,0,165,20},
        {10,1,0,6,0,0,0,0,165,1},
        {11,1,0,0,0,0,0,0,165,1},
        {6,1,0,0,0,0,0,0,165,1},
        {7,1,0,0,0,0,0,0,165,1},
        {8,1,0,0,0,0,0,0,165,1},
        {9,1,0,0,0,0,0,0,165,1},
        {6,0,0,0,0,0,0,0,165,1},
        {7,0,0,0,0,0,0,0,165,1},
        {8,0,0,0,0,0,0,0,165,1},
        {17,0,0,0,0,0,0,0,165,1},
        {1,0,0,4,0,250,0,0,165,1},
        {18,0,0,0,0,0,0,0,165,1},
        {0,1,0,0,0,0,0,0,165,20},
        {28,1,0,0,0,0,0,0,165,10},
        {29,1,0,0,0,0,0,0,165,1},
        {0,1,0,0,0,0,0,0,165,40},
        {10,1,0,6,0,0,0,0,165,10},
        
    };
    /**
     * One action script per enemy, using the same row layout as roleSteps. This code reads only
     * columns 0–5 and the last column, which is the duration. For example, script 0's durations 1,
     * 10, 2, 1, 10 give totals 1, 11, 13, 14, 24.
     */
    private static int[][] enemySteps[] = {
        {//enemy_id 0
            {20,0,0,0,1,0,0,0,125,1},
            {0,0,0,0,0,0,0,0,125,10},
            {1,0,0,2,0,0,0,0,125,2},
            {1,1,0,3,0,3,0,0,125,1},
            {0,1,0,0,0,0,0,0,125,10},
            },
        {//enemy_id 1
            {20,0,0,0,3,0,0,0,155,1},
            {0,0,0,0,3,0,0,0,155,12},
            {1,0,0,2,0,0,0,0,125,1},
            {0,0,0,0,0,0,0,0,125,60},
            {1,1,0,3,0,0,0,0,165,80},
            },
        {//enemy_id 2
            {20,0,0,0,6,0,0,0,175,1},
            {0,0,0,0,0,0,0,0,175,14},
            {1,0,0,2,0,0,0,0,125,2},
            {0,0,0,0,0,0,0,0,125,10},
            {1,1,0,3,0,-2,0,0,125,1},
            {0,1,0,0,0,0,0,0,125,10},
            }
        
    };

    /**
     * Index of the current roleSteps row; it is set back to 0 when the script restarts.
     */
    private static int roleIndex;
    /**
     * Current script row for each enemy. updateEnemies indexes it by enemy slot and spawnEnemies
     * by script number. The restart replaces it with a zeroed array.
     */
    private static int[] enemyIndex = new int[4];
    /**
     * Counts the update calls that found the player in state 0. It alone decides row changes,
     * spawns and hints.
     */
    private static int stepCounter;
    /**
     * Per-enemy counterpart of stepCounter, compared against that enemy's enemyStepTotals.
     */
    private static int[] enemyElapsed = new int[4];

    private static int[] enemyStepTotals[];

    /**
     * Must run before update, because roleStepTotals and enemyStepTotals are null until then. acc
     * is restarted for each enemy script, so every script's totals begin from its own first row.
     */
    public static void computeTotals() {
        FightCanvas.stage = 18;
        roleStepTotals = new int[roleSteps.length];
        int acc = 0;
        for (int i = 0; i < roleStepTotals.length; ++i) {
            acc += roleSteps[i][roleSteps[i].length - 1];
            roleStepTotals[i] = acc;
        }
        enemyStepTotals = new int[enemySteps.length][];
        for (int i = 0; i < enemyStepTotals.length; ++i) {
            acc = 0;
            enemyStepTotals[i] = new int[enemySteps[i].length];
            for (int j = 0; j < enemyStepTotals[i].length; ++j) {
                acc += enemySteps[i][j][enemySteps[i][j].length - 1];
                enemyStepTotals[i][j] = acc;
            }
        }
    }

    public static void update() {
        // While a dialog is open nothing moves or counts, so the step that raised a hint stays
        // paused until the dialog closes.
        if (FightCanvas.dialogVisible) {
            return;
        }
        // A row is applied and counted only while the player's state is 0. Its action code is
        // first passed to setState, and the switch below then sets facing and speed.
        if (FightCanvas.player.state == 0) {

            FightCanvas.player.setState(roleSteps[roleIndex][0]);
            int[] s = roleSteps[roleIndex];
            int action = s[0];
            int dir = s[1];
            // A direction flag of 0 in column 2 becomes true.
            boolean look = s[2] == 0;
            int speedX = s[3];
            int speedY = s[4];
            int speedZ = s[5];
            switch (action) {
                case 0:
                FightCanvas.player.setFacing(dir, look);
                FightCanvas.player.setSpeed(speedX, speedY, speedZ);
                break;
                case 1:
                FightCanvas.player.setFacing(dir, look);
                FightCanvas.player.setSpeed(speedX, speedY, speedZ);
                break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 14:
                case 15:
                case 16:
                case 17:
                FightCanvas.player.setFacing(dir, look);
                FightCanvas.player.setSpeed(speedX, speedY, speedZ);
                break;
                case 10:
                FightCanvas.player.setFacing(dir, look);
                FightCanvas.player.setSpeed(speedX, speedY, speedZ);
                break;
                case 12:
                FightCanvas.player.setFacing(dir, look);
                FightCanvas.player.canIdle = false;
                FightCanvas.player.setGravity(3);
                // Jump: gravity 3, and the vertical speed comes from jumpSpeed given that gravity
                // and 50; the row supplies only the horizontal speed.
                FightCanvas.player.setSpeed(speedX, FightCanvas.player.jumpSpeed(FightCanvas.player.getGravity(), 50), 0);
                break;
               // Ignores the row's facing and speeds and jumps straight up, using gravity 2 and
               // jumpSpeed with 60.
               case 18:
               
               FightCanvas.player.canIdle = false;
                FightCanvas.player.setGravity(2);
                FightCanvas.player.setSpeed(0, FightCanvas.player.jumpSpeed(FightCanvas.player.getGravity(), 60), 0);
                break;
                case 28:
                FightCanvas.player.setFacing(dir, look);
                FightCanvas.player.setSpeed(speedX, speedY, speedZ);
                break;
                default:
                break;
            }
            ++stepCounter;

            // Rows advance by running totals. Row 0 holds for counted steps 1–12, and the 12th
            // step moves to row 1, which lasts until step 32.
            if (stepCounter >= roleStepTotals[roleIndex]) { //当前动作执行完成
                ++roleIndex;
                // The step after the 146th total has no row left. The index is clamped and the
                // demo is handed back to the game: reset, fade out, level state 0, scene 4. Then
                // all counters are zeroed.
                if (roleIndex > roleStepTotals.length - 1) {
                    roleIndex = roleStepTotals.length - 1;
                    System.out.println("role action finish!!!");

                    FightCanvas.demoRunning = false;
                    FightCanvas.resetGame();
                    FightCanvas.beginFadeOut();
                    FightCanvas.enterLevelState(0);
                    FightCanvas.enterScene(4);
                    
                    //重新开始
                    roleIndex = 0;
                    enemyIndex = new int[4];
                    stepCounter = 0;
                    enemyElapsed = new int[4];
                }

                System.out.println("demoRoleStep:" + roleIndex);
            }
        }

        //角色演示动作
        FightCanvas.player.update();

        updateEnemies(); //更新敌人

        // Uses equality, so a spawn fires only when the counter is exactly 30 after this update
        // call.
        for (int i=0;i<spawnSteps.length;++i){
            if (stepCounter == spawnSteps[i]){
                spawnEnemies();
            }
        }
        
         //提示消息
        for (int i=0;i<hintSteps.length;++i){
            if (stepCounter == hintSteps[i]){
                FightCanvas.showDialog(i,messages[i]);
            }
        }
	//更新画面位置
        int scrollMode = 0;
        int scrollStepX = 0;
        // In follow mode the camera step is the player's horizontal speed, but only while the
        // player is active and on the ground; otherwise the step is 0.
        if (FightCanvas.player.isActive()) {
            if (FightCanvas.player.isOnGround()) {
                scrollMode = 0;
                scrollStepX = FightCanvas.player.speedX;
            }
        }
        // The first running explosion switches to explosion scrolling at its speed. That scroll is
        // cancelled (step 0) while any active enemy sits at or left of the screen centre.
        for (int i = 0; i < FightCanvas.explosions.length; ++i) {       //判断是否有爆破需要卷屏
            if (FightCanvas.explosions[i].isRunning()) {
                scrollMode = 1;
                scrollStepX = FightCanvas.explosions[i].speedX;
                for (int j = 0; j < FightCanvas.enemies.length; ++j) {      //判断是否有敌人在界面内
                    if (FightCanvas.enemies[j].isActive()) {
                        if (FightCanvas.enemies[j].posX <= FightCanvas.scrollX + (FightCanvas.screenWidth >> 1)) {
                            scrollStepX = 0;
                        }
                    }
                }
                break;
            }
        }
        int scrollX = FightCanvas.scrollX;
        int shakeOffset = FightCanvas.shakeOffset; //振动偏移量
        FightCanvas.scrollDelta = 0;
        FightCanvas.scrollMin = 0;
        FightCanvas.scrollMax = MapScene.getMapLength(); //地图总长度
        switch (scrollMode) {
            case 0:
                //计算屏幕滚动

                if (!FightCanvas.player.isDashing()) {
                    // When not dashing, the view moves by the player's speed only while the player
                    // is in the half of the screen on the facing side. With a 240-wide screen,
                    // facing 0 scrolls while posX - scrollX < 120.
                    if (FightCanvas.player.facing == 0) {
                        if (FightCanvas.player.posX - FightCanvas.scrollX < FightCanvas.screenWidth >> 1) {
                            FightCanvas.scrollDelta = scrollStepX;
                            scrollX += scrollStepX;
                        }
                    } else {
                        if ((FightCanvas.scrollX + FightCanvas.screenWidth) - FightCanvas.player.posX < FightCanvas.screenWidth >> 1) {
                            FightCanvas.scrollDelta = scrollStepX;
                            scrollX += scrollStepX;
                       }
                    }
                } else {
                    // While dashing, the view moves 4 per frame whenever the player is inside the
                    // 5/8 of the screen on the dash side. With a 240-wide screen, (240>>3)*5 =
                    // 150.
                    if (FightCanvas.player.direction == 0) {
                        if (FightCanvas.player.posX - FightCanvas.scrollX < (FightCanvas.screenWidth >> 3) * 5) {
                            FightCanvas.scrollDelta = -4;
                            scrollX -= 4;
                        }
                    } else {
                        if ((FightCanvas.scrollX + FightCanvas.screenWidth) - FightCanvas.player.posX < (FightCanvas.screenWidth >> 3) * 5) {
                            FightCanvas.scrollDelta = 4;
                            scrollX += 4;
                        }
                    }
                    FightCanvas.scrollDelta = 0;
                }
                // In the air the view jumps by 20, left if the player is left of the view's edge
                // and right otherwise.
                if (!FightCanvas.player.isOnGround()) {
                    if (FightCanvas.player.posX < FightCanvas.scrollX) {
                        scrollX -= 20;
                        FightCanvas.scrollDelta = -20;
                    } else {
                        scrollX += 20;
                        FightCanvas.scrollDelta = 20;

                    }
                }
                break;
            case 1: //由于爆炸造成的画面位移
                scrollX += scrollStepX;
                FightCanvas.scrollDelta = scrollStepX;
                break;
            default:
                break;
        }
        // Clamps to [scrollMin, scrollMax - screenWidth] and drops the delta at either edge, so
        // layers that use scrollDelta stop moving too.
        if (scrollX <= FightCanvas.scrollMin) { //背景到左边界
            scrollX = FightCanvas.scrollMin;
            FightCanvas.scrollDelta = 0;
        } else if (scrollX >= FightCanvas.scrollMax - FightCanvas.screenWidth) { //背景到右边界
            scrollX = FightCanvas.scrollMax - FightCanvas.screenWidth;
            FightCanvas.scrollDelta = 0;
        }
        FightCanvas.scrollX = scrollX;
        FightCanvas.shakeOffset = shakeOffset;
        // Second clamp against 0 and the live map length, applied to the value just stored.
        if (FightCanvas.scrollX < 0) {
            FightCanvas.scrollX = 0;
            FightCanvas.scrollDelta = 0;
        } else if (FightCanvas.scrollX + FightCanvas.screenWidth > MapScene.getMapLength()) {
            FightCanvas.scrollX = MapScene.getMapLength() - FightCanvas.screenWidth;
            FightCanvas.scrollDelta = 0;
       }
    }

    /**
     * Applies one enemy script row to the enemy in the given slot. Action codes that are not
     * listed leave the enemy untouched.
     */
    private static void applyEnemyAction(int[] s,int index) {
         int action = s[0];
         int dir = s[1];
         boolean look = s[2] == 0;
         int speedX = s[3];
         int speedY = s[4];
         int speedZ = s[5];

        switch (action) {
            // Action 0 halts the enemy whatever speeds the row holds.
            case 0:
                FightCanvas.enemies[index].setFacing(dir, look);
                FightCanvas.enemies[index].setSpeed(0, 0, 0);
                break;
            case 1:
                FightCanvas.enemies[index].setFacing(dir, look);
                FightCanvas.enemies[index].setSpeed(speedX, speedY, speedZ);
                break;
            case 10:
                FightCanvas.enemies[index].setFacing(dir, look);
                FightCanvas.enemies[index].setSpeed(speedX, speedY, speedZ);
                break;
            // Action 20 stops idling, sets gravity 2 and then uses the row's speeds as given.
            case 20:
                FightCanvas.enemies[index].setFacing(dir, look);
                FightCanvas.enemies[index].canIdle = false;
                FightCanvas.enemies[index].setGravity(2);
                FightCanvas.enemies[index].setSpeed(speedX, speedY, speedZ);
                break;
            default:
                break;
        }
    }
    /**
     * Each active slot i follows script enemySteps[i]. As with the player, a row is applied and
     * counted only when the enemy's state is 0, but every active enemy updates each frame.
     */
    private static void updateEnemies() {
        for (int i = 0; i < FightCanvas.enemies.length; ++i) {
            if (!FightCanvas.enemies[i].isActive()) {
                continue;
            }
            if (FightCanvas.enemies[i].state == 0) {
                FightCanvas.enemies[i].setState(enemySteps[i][enemyIndex[i]][0]);
                applyEnemyAction(enemySteps[i][enemyIndex[i]],i);
                enemyElapsed[i]++;
                if (enemyElapsed[i] >= enemyStepTotals[i][enemyIndex[i]]) {
                    enemyIndex[i]++;
                    // An enemy that reaches the end of its script stays on its last row, so it
                    // repeats that row on later steps.
                    if (enemyIndex[i] > enemyStepTotals[i].length - 1) {
                        enemyIndex[i] = enemyStepTotals[i].length - 1;
                    }
                    System.out.println("demoEnemyStep:" + enemyIndex[i]);
                }
            }
            FightCanvas.enemies[i].update();
        }
    }
    /**
     * Fills free enemy slots, one per Enemy.infoData row, and gives each new enemy the current row
     * of its matching script.
     */
    private static void spawnEnemies() {
        
        int slot;
        // With applyConfig's data this is 30 / 10 = 3 enemies.
        for (int i=0;i<Enemy.infoData.length/ Enemy.rowLength;++i){
             slot = FightCanvas.findFreeSlot(FightCanvas.enemies);
             System.out.println("enemy_id:"+slot);
             // When no slot is free, that enemy is skipped and the loop tries the next one.
             if (slot<0) continue;
            try{
                 FightCanvas.spawnEnemy(slot,i);
                 System.out.println("x="+FightCanvas.enemies[slot].posX+",y="+FightCanvas.enemies[slot].posY+",z="+FightCanvas.enemies[slot].posZ);
                 // Looks up the script by data row i but applies it to the slot it was placed in.
                 // Any exception from spawning or applying is printed, and the loop carries on.
                 applyEnemyAction(enemySteps[i][enemyIndex[i]],slot);
                 System.out.println("speedx="+FightCanvas.enemies[slot].speedX+",speedy="+FightCanvas.enemies[slot].speedY+",speedz="+FightCanvas.enemies[slot].speedZ);
               }catch(Exception e){
                        e.printStackTrace();
               }
       }
       
    }
    /**
     * Must run before spawnEnemies, since it sets the row length and data that decide how many
     * enemies spawn.
     */
    public static void applyConfig(){
        Enemy.rowLength = 10;
        Enemy.infoData = enemyInfo;
    }
}
