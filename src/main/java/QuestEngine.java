/**
 * The quests, one per world-map node 1-10: quest q is node q + 1 (FightCanvas.nodeDescs[q + 1] is its brief).
 * The main line (0, 2, 3, 4, 5, 6, 7, 9) is offered one after another by Charles at the camp and reported
 * there; the side quests (1, 8: sideQuestPeriods) open with a star when the main quest before them is reported and
 * open again after every `period` completed quests. A quest is played from the world map through its stages
 * (nodeGroups); its count (progress) starts again each time the map is entered.
 */
public final class QuestEngine {
    // event types: what add(...) or checkTimer counts for the quest
    static final int KILL = 0;    // extra: enemy type, add(2, type)
    static final int COLLECT = 1; // extra: quest item (Pickup kind), add(3, kind); Enemy forces the drop
    static final int BOSS = 2;    // extra: boss enemy type (the level data has it only as the confined boss), add(2, type)
    static final int HOLD = 3;    // hold out for value seconds on the quest's last stage
    static final int REACH = 4;   // reach the end of the quest's last stage

    /**
     * Per quest: 0 not open, 1 open, 2 done.
     */
    static int[] nodeStates = new int[10];
    static final int[][] nodeGroups = {{1, 2}, {3, 4}, {5, 6}, {7}, {8, 9}, {10, 11}, {12, 13}, {14, 15}, {16, 17}, {19, 20}};
    // side quests: quest, period (it opens again when the completed count is a multiple of the period)
    static final int[] sideQuestPeriods = {1, 3, 8, 2};
    // type, extra, value
    private static final int[][] events = {{KILL, 2, 15}, {COLLECT, 2, 17}, {BOSS, 10, 1}, {HOLD, 0, 60}, {REACH, 0, 1},
        {BOSS, 12, 1}, {COLLECT, 3, 10}, {REACH, 0, 1}, {HOLD, 0, 90}, {BOSS, 12, 1}};
    private static final String[] rewardNames = {"金币", "生命上限", "怒气上限"};
    // reward name index, amount
    private static final int[][] rewards = {{0, 500}, {0, 800}, {1, 20}, {0, 1000}, {2, 50}, {1, 30}, {0, 1500}, {0, 2000}, {0, 1200}, {0, 5000}};
    static String[] objectiveTexts = {"剿灭遗忘森林的地精", "收集绿色结晶", "剿灭岩石半兽人", "坚守阿瑞特山脉", "寻找精灵族游侠",
        "驱散凶残的红龙", "寻找白斑毒蘑", "把毒蘑送给亨德斯", "坚守阿瑞特山顶", "剿灭黑龙"};
    static String[][] objectiveText = {{"消灭", "只地精"}, {"收集", "个绿色结晶"}, {"击败", "只岩石半兽人"}, {"坚守", "秒"},
        {"找到", "名精灵游侠"}, {"击败", "条红龙"}, {"收集", "个白斑毒蘑"}, {"送达", "份白斑毒蘑"}, {"坚守", "秒"}, {"击败", "条黑龙"}};
    // Charles's brief (speaker digits as FightCanvas.showDialog reads them: 0 the hero, 1 Charles, 3 the ranger, 4 Hendes)
    private static final String[] giverTexts = {
        "1莱恩哈特，皇家卫队希望有人能剿灭遗忘森林里的地精。\f0交给我吧。\f1消灭十五只地精，完成后回营地找我。",
        "1希索公爵在地精要塞收集十七个绿色结晶，地图上标着星号的是支线任务，有空就去帮帮他。",
        "1深渊魔宫里盘踞着一只怪兽，叫做“岩石半兽人”。\f0我去把它除掉。\f1小心，它的皮像岩石一样硬。",
        "1地精大队正在进攻阿瑞特山脉，援军还在路上。\f0我去守住山口，一直坚持到援军赶来。",
        "1一位精灵族游侠在毒沼地穴里和族人失散了。\f0我这就去把他找回来。",
        "1遗忘森林里出现了一条凶残的红龙。\f0又是那片森林……这次我来对付它。",
        "1大法师亨德斯需要深渊魔宫里的白斑毒蘑。\f0要多少？\f1十个就够了。",
        "1把白斑毒蘑送到岩石要塞的大法师亨德斯那里吧。\f0好，我这就出发。",
        "1阿瑞特山顶再度陷入险境，有空就去帮忙抵挡怪兽吧。",
        "1一切都是魔龙宫殿里的黑龙在作祟。\f0这是最后一战了，等我回来。"};
    // said when a REACH quest's place is reached
    private static final String[] foundTexts = {null, null, null, null,
        "3人类？是族人托你来找我的吗？\f0是的，跟我走吧，这里太危险了。", null, null,
        "4这正是我需要的白斑毒蘑，辛苦你了。\f0能帮上忙就好。", null, null};

    static String rewardType;
    static int rewardAmount;
    private static int rewardKind;
    private static boolean rewardPaid;
    private static int currentNode;
    private static int selectedNode;
    private static int mainQuest;
    private static int[] activeNodes = new int[0];
    private static int reportedNode = -1;
    private static boolean timedMode;
    private static long lastTime;
    private static int elapsed;

    int progress;
    int completedCount;

    static int getCurrentNode() {
        return currentNode;
    }

    static void setCurrentNode(int q) {
        currentNode = q;
    }

    static int getSelectedNode() {
        return selectedNode;
    }

    static void setSelectedNode(int q) {
        selectedNode = q;
    }

    static int getMainQuest() {
        return mainQuest;
    }

    static void setMainQuest(int q) {
        mainQuest = q;
    }

    static int[] getActiveNodeIds() {
        return activeNodes;
    }

    static void addActiveNode(int q) {
        // A quest already listed is not added twice; otherwise the array grows by one.
        int i = 0;
        while (i < activeNodes.length) {
            if (activeNodes[i] == q) {
                return;
            }
            ++i;
        }
        int[] ids = new int[activeNodes.length + 1];
        System.arraycopy(activeNodes, 0, ids, 0, activeNodes.length);
        ids[activeNodes.length] = q;
        activeNodes = ids;
    }

    static int getEventType(int q) {
        return events[q][0];
    }

    static int getEventExtra(int q) {
        return events[q][1];
    }

    static int getEventValue(int q) {
        return events[q][2];
    }

    static void setTimedMode(boolean on) {
        timedMode = on;
        // lastTime 0 makes the next timed frame start a fresh base instead of counting the time
        // since an old one.
        lastTime = 0;
        elapsed = 0;
    }

    // the world map is entered: a new attempt at any quest, the reward panel, no star a loaded save has not opened
    static void refreshState() {
        // Only quests back at state 0 leave activeNodes, in order; the array is rebuilt only when
        // one goes.
        FightCanvas.quests.progress = 0;
        int n = 0;
        int i = 0;
        while (i < activeNodes.length) {
            if (nodeStates[activeNodes[i]] > 0) {
                ++n;
            }
            ++i;
        }
        if (n < activeNodes.length) {
            int[] ids = new int[n];
            n = 0;
            i = 0;
            while (i < activeNodes.length) {
                if (nodeStates[activeNodes[i]] > 0) {
                    ids[n++] = activeNodes[i];
                }
                ++i;
            }
            activeNodes = ids;
        }
        // A reward not yet cleared shows its panel again.
        if (rewardType != null) {
            FightCanvas.showingResult = true;
        }
    }

    // a done side quest opens again with its star
    static void restartNode(int q, int n) {
        // Only a done quest reopens, with its count at n.
        if (nodeStates[q] != 2) {
            return;
        }
        FightCanvas.quests.activateNode(q, n);
        addActiveNode(q);
    }

    private static boolean isSide(int q) {
        int i = 0;
        while (i < sideQuestPeriods.length) {
            if (sideQuestPeriods[i] == q) {
                return true;
            }
            // sideQuestPeriods holds quest, period pairs, so only even indexes are quest numbers
            // and a period is never taken for a quest.
            i += 2;
        }
        return false;
    }

    // back at the camp with the main quest done: the next one is offered, the side quests before it open
    private static void report() {
        // This runs every camp frame but acts once: afterwards mainQuest is a quest not yet done.
        // The last quest (9) has nothing after it and is never reported.
        if (mainQuest >= nodeStates.length - 1 || nodeStates[mainQuest] != 2) {
            return;
        }
        reportedNode = mainQuest;
        int q = mainQuest + 1;
        // Side quests right after the reported one open (state 0 to 1) and get their star; open or
        // done ones keep their state. Reporting 7 opens 8 and offers 9.
        while (q < nodeStates.length - 1 && isSide(q)) {
            if (nodeStates[q] == 0) {
                nodeStates[q] = 1;
                addActiveNode(q);
            }
            ++q;
        }
        mainQuest = q;
        selectedNode = q;
    }

    void activateNode(int q, int n) {
        nodeStates[q] = 1;
        progress = n;
    }

    int getCompletedCount() {
        return completedCount;
    }

    // 2 an enemy of type id killed (a boss counts by its type), 3 quest item id picked up
    void add(int category, int id) {
        // Nothing counts in the demo, at the camp (stage 0), or while the current quest is not
        // open (state 1), so a done quest is never completed twice.
        if (FightCanvas.demoRunning || FightCanvas.stage == 0 || nodeStates[currentNode] != 1) {
            return;
        }
        int[] e = events[currentNode];
        // Category 2 matches both KILL and BOSS by enemy type, and 3 matches COLLECT by item kind.
        // Quest 0 completes on the 15th kill of type 2.
        if (category == 2 && (e[0] == KILL || e[0] == BOSS) && id == e[1] || category == 3 && e[0] == COLLECT && id == e[1]) {
            if (++progress >= e[2]) {
                this.complete();
            }
        }
    }

    // every frame of play: the camp's report, the hold-out time, the place to reach
    void checkTimer(int unusedA, int unusedB) {
        if (FightCanvas.stage == 0) {
            QuestEngine.report();
            return;
        }
        if (!timedMode || nodeStates[currentNode] != 1) {
            return;
        }
        int[] e = events[currentNode];
        if (e[0] == HOLD) {
            long now = System.currentTimeMillis();
            if (lastTime > 0) {
                long d = now - lastTime;
                // A step counts at most 100 ms, so a pause or a slow frame adds no hold-out time.
                // The first frame only sets the base.
                elapsed += d > 100 ? 100 : (int)d;
            }
            lastTime = now;
            // Whole seconds move to progress and the rest stays; HOLD's value is in seconds, 60
            // for quest 3.
            while (elapsed >= 1000) {
                elapsed -= 1000;
                ++progress;
            }
            if (progress >= e[2]) {
                this.complete();
            }
        } else if (e[0] == REACH && FightCanvas.scrollFree && FightCanvas.player.posX >= MapScene.getMapLength() - 40) {
            // Progress is set to the full value so the count shows done.
            progress = e[2];
            this.complete();
            if (foundTexts[currentNode] != null) {
                FightCanvas.showDialog(0, foundTexts[currentNode]);
            }
        }
    }

    private void complete() {
        nodeStates[currentNode] = 2;
        ++completedCount;
        rewardKind = rewards[currentNode][0];
        rewardType = rewardNames[rewardKind];
        rewardAmount = rewards[currentNode][1];
        rewardPaid = false;
        // It is paid at once, and rewardType stays set for the result panel until clearReward.
        this.applyReward();
        // the level's enemy rows stop (an endless row would keep the screen locked)
        FightCanvas.clearMapStates();
    }

    // gives the hero the kept reward once (complete() does; the later calls find it paid)
    void applyReward() {
        if (rewardType == null || rewardPaid) {
            return;
        }
        rewardPaid = true;
        PlayerData p = FightCanvas.player;
        switch (rewardKind) {
            case 0: {
                p.setScore(p.score() + rewardAmount);
                break;
            }
            case 1: {
                p.setMaxHp(p.maxHp() + rewardAmount);
                // Life is refilled to the new maximum: 100 + 20 gives 120 of 120.
                p.setHp(p.maxHp());
                break;
            }
            case 2: {
                p.setMaxEnergy(p.maxEnergy() + rewardAmount);
            }
        }
    }

    void clearReward() {
        rewardType = null;
        rewardAmount = 0;
    }

    // Charles gives the selected quest (after the report of the last one, if any)
    void giveQuest() {
        StringBuffer text = new StringBuffer();
        // After a report, the brief of each side quest opened between it and the selected quest is
        // said, pages split by '\f', then the new brief. Clearing reportedNode makes this play
        // once.
        if (reportedNode >= 0) {
            text.append("0查尔斯，任务完成了。\f1干得漂亮，报酬你已经拿到了吧。");
            int q = reportedNode + 1;
            while (q < selectedNode) {
                if (nodeStates[q] == 1) {
                    text.append('\f').append(giverTexts[q]);
                }
                ++q;
            }
            text.append('\f');
            reportedNode = -1;
        }
        text.append(giverTexts[selectedNode]);
        FightCanvas.showDialog(0, text.toString());
    }

    // Charles reminds of the selected quest, already taken
    void remindQuest() {
        FightCanvas.showDialog(0, new StringBuffer("1").append(objectiveTexts[selectedNode]).append("，完成后回营地找我。").toString());
    }

    void resetState() {
        int i = 0;
        // The array is zeroed in place, so the same object is kept.
        while (i < nodeStates.length) {
            nodeStates[i] = 0;
            ++i;
        }
        currentNode = 0;
        selectedNode = 0;
        mainQuest = 0;
        activeNodes = new int[0];
        reportedNode = -1;
        progress = 0;
        completedCount = 0;
        this.clearReward();
        QuestEngine.setTimedMode(false);
    }
}
