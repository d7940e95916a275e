/*
 * Draws the client screen for the advanced monitor menu and turns its clicks into server requests.
 * Each button sends a numeric id through handleInventoryButtonClick: 0 to 2 pick a mode, 20 and 21
 * pick the link type, and 10 resets. The reset control is not a widget. It is a painted rectangle
 * that mouseClicked hit-tests, and it opens a confirmation dialog; the dialog swallows every left
 * click until Yes (which sends 10) or No closes it. containerTick counts down the click-guard,
 * shake and press counters that the render and click code read, and it re-syncs the mode buttons
 * with the menu's link mode.
 */
package com.example.sbw_ew_addon;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class AdvancedMonitorScreen extends AbstractContainerScreen<AdvancedMonitorMenu> {
    /**
     * Size of the painted reset rectangle. renderBg and isOverReset both use it, so the drawn area
     * and the clickable area stay the same.
     */
    private static final int RESET_W = 130;
    private static final int RESET_H = 20;

    /** 屏幕布局（imageWidth x 258） */
    private static final int LINK_MODE_Y = 72;     /** 连接模式按钮行 */
    /**
     * Besides placing the two item slots, this sets the bottom of the click-guard zone (104 - 12 =
     * 92 px) and the slot label row (104 - 11 = 93 px).
     */
    private static final int BATTERY_SLOT_Y = 104;   /** 电池/光纤槽 */
    /**
     * renderLabels draws relative to the panel origin, so this value is not offset by topPos,
     * unlike the other rows.
     */
    private static final int ENERGY_TEXT_Y = 128;   /** 能量文字 */
    private static final int ENERGY_BAR_Y    = 138;   /** 能量条 */
    private static final int INV_LABEL_Y  = 166;     /** "Inventory" 标签 */
    private static final int INV_SLOTS_Y     = 175;   /** 玩家主背包 */
    private static final int HOTBAR_Y         = 233;   /** 玩家快捷栏单独一行 */

    /**
     * While true, render skips tooltips and draws the dialog, and mouseClicked handles only the
     * dialog's buttons for left clicks.
     */
    private boolean confirmOpen = false;
    /**
     * Set to 10 when the reset is clicked. Each tick counts it down while render uses it as the
     * phase of the sine and cosine shake.
     */
    private int shakeTicks     = 0;   /** 震动持续时间 */
    /**
     * Set to 6 on a reset click. While it is positive, resetY moves the rectangle 1 px down and
     * renderBg paints it a darker red.
     */
    private int pressAnim        = 0;   /** 按钮按下动画 */
    /** 打开界面瞬间 0.4s 内忽略顶部按钮点击 */
    private int clickGuardTicks   = 8;
    /** 按钮实例，光纤连接时禁用 */
    private Button modeEcoBtn;
    private Button modeNormalBtn;
    private Button modeMaxBtn;

    /**
     * The panel is 258 px tall, taller than the vanilla container, so the inventory label is moved
     * down to row 166 to sit above the relocated slot grid.
     */
    public AdvancedMonitorScreen(AdvancedMonitorMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth  = 176;
        this.imageHeight = 258;
        this.titleLabelX     = 8;
        this.titleLabelY    = 6;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = INV_LABEL_Y;
    }

    /** 注册模式按钮与连接方式按钮，点击由服务端处理 */
    @Override
    protected void init() {
        super.init();
        // 打开界面后短暂屏蔽点击
        this.clickGuardTicks = 8;

        int bx = this.leftPos;
        int by = this.topPos;
        // 三个模式按钮
        int startX = bx + 13;
        // Three 47 px buttons with 5 px gaps start at panel x 13, 65 and 117, and the last one
        // ends at 164, inside the 176 px width. renderBg repeats this arithmetic for its highlight
        // frames, so both places must change together.
        int btnW = 47;
        this.modeEcoBtn = this.addRenderableWidget(Button.builder(
                Component.translatable("gui.sbw_ew_addon.mode.eco"),
                (b) -> sendButton(0)
        ).bounds(startX, by + 18, btnW, 16).build());
        this.modeNormalBtn = this.addRenderableWidget(Button.builder(
                Component.translatable("gui.sbw_ew_addon.mode.normal"),
                (b) -> sendButton(1)
        ).bounds(startX + btnW + 5, by + 18, btnW, 16).build());
        this.modeMaxBtn = this.addRenderableWidget(Button.builder(
                Component.translatable("gui.sbw_ew_addon.mode.max"),
                (b) -> sendButton(2)
        ).bounds(startX + (btnW + 5) * 2, by + 18, btnW, 16).build());

        // 连接方式按钮（远程 / 光纤）
        int linkW = 72;
        // The link buttons are 72 px wide with a 6 px gap: remote spans x 13 to 85 and fiber spans
        // x 91 to 163. They send ids 20 and 21.
        this.addRenderableWidget(Button.builder(
                Component.translatable("gui.sbw_ew_addon.monitor.link_remote"),
                (b) -> sendButton(20)
        ).bounds(startX, by + LINK_MODE_Y, linkW, 16).build());
        this.addRenderableWidget(Button.builder(
                Component.translatable("gui.sbw_ew_addon.monitor.link_fiber"),
                (b) -> sendButton(21)
        ).bounds(startX + linkW + 6, by + LINK_MODE_Y, linkW, 16).build());

        updateModeButtons();
    }

    /**
     * Mode ids 0 to 2 are dropped on the client while link mode is 1. Ids 10, 20 and 21 are never
     * blocked here. Nothing is sent if the client or its game mode is not yet available.
     */
    private void sendButton(int id) {
        /** 光纤连接时锁定模式切换 */
        if (id >= 0 && id <= 2 && this.menu.getLinkMode() == 1) return;
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
        }
    }

    /** 光纤连接时禁用模式切换按钮，防止误触 */
    private void updateModeButtons() {
        // Runs from init and then every tick, so the buttons follow link mode changes that arrive
        // after the screen opens. The null checks cover any call made before init has created the
        // buttons.
        boolean fiber = this.menu.getLinkMode() == 1;
        if (this.modeEcoBtn != null) this.modeEcoBtn.active = !fiber;
        if (this.modeNormalBtn != null) this.modeNormalBtn.active = !fiber;
        if (this.modeMaxBtn != null) this.modeMaxBtn.active = !fiber;
    }

    /** 复位按钮：水平居中 */
    private int resetX() { return this.leftPos + (this.imageWidth - RESET_W) / 2; }
    /**
     * The horizontal offset is (176 - 130) / 2 = 23 px. The vertical position of panel y 38 drops
     * to 39 while pressAnim is positive, and isOverReset follows it because it calls these same
     * helpers.
     */
    private int resetY() { return this.topPos + 38 + (pressAnim > 0 ? 1 : 0); }

    /** tick 中更新按钮状态与动画计时 */
    @Override
    public void containerTick() {
        super.containerTick();
        updateModeButtons();
        // Each counter falls by one per tick and stops at zero: guard 8 ticks, shake 10 ticks,
        // press 6 ticks.
        if (clickGuardTicks > 0) clickGuardTicks--;
        if (shakeTicks > 0) shakeTicks--;
        if (pressAnim > 0) pressAnim--;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float f) {
        /** 震动偏移叠加到整个界面渲染 */
        int ox = 0, oy = 0;
        if (shakeTicks > 0) {
            // The casts truncate toward zero. For example, at shakeTicks = 10, sin(17) * 3 ≈ -2.88
            // becomes -2 and cos(21) * 2 ≈ -1.09 becomes -1, giving an offset of (-2, -1).
            ox = (int) (Mth.sin(shakeTicks * 1.7f) * 3f);
            oy = (int) (Mth.cos(shakeTicks * 2.1f) * 2f);
        }
        g.pose().pushPose();
        g.pose().translate(ox, oy, 0f);

        super.render(g, mouseX, mouseY, f);
        if (!confirmOpen) this.renderTooltip(g, mouseX, mouseY);
        // 确认弹窗（不随界面震动晃动）
        if (confirmOpen) {
            // The shake transform is popped so the dialog draws unshaken, then pushed and
            // translated again so the final popPose still has a matching push.
            g.pose().popPose();
            renderConfirmDialog(g, mouseX, mouseY);
            g.pose().pushPose();
            g.pose().translate(ox, oy, 0f);
        }
        g.pose().popPose();
    }

    /**
     * The dialog is a 200 × 96 box centered on the whole screen. It is lifted to z 500 and then
     * 550 so it covers item renders and widgets. Its button geometry is repeated in mouseClicked:
     * Yes at x + 18, No at x + 110, both on row y + 68. Both copies must stay identical.
     */
    private void renderConfirmDialog(GuiGraphics g, int mx, int my) {
        g.pose().pushPose();
        g.pose().translate(0f, 0f, 500f);
        int cx = width / 2, cy = height / 2;
        int w = 200, h = 96;
        int x = cx - w / 2, y = cy - h / 2;

        // 全屏暗化
        g.fill(0, 0, width, height, 0xD8000000);

        g.pose().translate(0f, 0f, 50f);

        // 主体（深色背景 + 警戒条纹边线）
        g.fill(x, y, x + w, y + h, 0xF2282828);
        drawHazardBorder(g, x, y, w, h);

        // 标题/说明
        g.drawCenteredString(this.font,
                Component.translatable("gui.sbw_ew_addon.monitor.confirm_title"),
                cx, y + 10, 0xFFFF5555);
        g.drawWordWrap(this.font,
                Component.translatable("gui.sbw_ew_addon.monitor.confirm_desc"),
                x + 10, y + 28, w - 20, 0xFFCCCCCC);

        // 按钮
        int yesX = x + 18, noX = x + w - 18 - 72, bY = y + h - 28;
        // The comparisons include both edges, so each button reacts over a 71 × 19 px area and the
        // drawn 70 × 18 fill sits inside it.
        boolean overYes = mx >= yesX && mx <= yesX + 70 && my >= bY && my <= bY + 18;
        boolean overNo  = mx >= noX  && mx <= noX  + 70 && my >= bY && my <= bY + 18;
        g.fill(yesX, bY, yesX + 70, bY + 18, overYes ? 0xFFB71C1C : 0xFF8B0000);
        g.fill(noX,  bY, noX  + 70, bY + 18, overNo  ? 0xFF455A64 : 0xFF37474F);
        g.drawCenteredString(this.font,
                Component.translatable("gui.sbw_ew_addon.monitor.confirm_yes"), yesX + 35, bY + 5, 0xFFFFFFFF);
        g.drawCenteredString(this.font,
                Component.translatable("gui.sbw_ew_addon.monitor.confirm_no"), noX + 35, bY + 5, 0xFFFFFFFF);

        g.pose().popPose();
    }

    /**
     * The edges are inclusive here too, and resetY's 1 px press offset moves the hit area along
     * with the drawing.
     */
    private boolean isOverReset(double mx, double my) {
        int bx = resetX(), by = resetY();
        return mx >= bx && mx <= bx + RESET_W && my >= by && my <= by + RESET_H;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // 弹窗打开时仅响应弹窗
        if (button == 0 && confirmOpen) {
            int cx = width / 2, cy = height / 2;
            int w = 200, h = 96;
            int x = cx - w / 2, y = cy - h / 2;
            int yesX = x + 18, noX = x + w - 18 - 72, bY = y + h - 28;
            if (mouseX >= yesX && mouseX <= yesX + 70 && mouseY >= bY && mouseY <= bY + 18) {
                confirmOpen = false;
                // Only Yes sends the reset request (id 10). No just closes the dialog.
                sendButton(10);
                return true;
            }
            if (mouseX >= noX && mouseX <= noX + 70 && mouseY >= bY && mouseY <= bY + 18) {
                confirmOpen = false;
                return true;
            }
            return true;
        }
        // 已连接时点击复位按钮打开确认弹窗
        if (button == 0 && !confirmOpen && this.menu.isLinked() && isOverReset(mouseX, mouseY)) {
            /** 开屏后 0.4s 内不可触发复位 */
            if (clickGuardTicks > 0) return true;
            pressAnim = 6;  /** 按钮按下动画 */
            // The reset needs a linked menu, and clicks during the guard are consumed without
            // effect. Otherwise a click only starts the press and shake animations and opens the
            // dialog; nothing reaches the server until Yes is pressed.
            shakeTicks = 10;
            confirmOpen = true;
            return true;
        }
        /** 顶部区域短暂拦截 */
        if (clickGuardTicks > 0 && isOverTopControls(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private boolean isOverTopControls(double mx, double my) {
        // 面板顶部到槽位标签上方都限制，防误触
        int x = leftPos, y = topPos;
        // The zone runs from the panel top to y 92, with the bottom edge excluded. It covers the
        // mode row (18 to 34), the reset (38 to 58) and the link row (72 to 88), and mouseClicked
        // consults it only while the guard is counting down.
        return mx >= x && mx <= x + imageWidth && my >= y && my < y + BATTERY_SLOT_Y - 12;
    }

    @Override
    /** 背景与控件：半透明深色背景 + 警戒条纹边线 */
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        if (this.menu == null) return;
        int x = leftPos, y = topPos;

        // 主体深色背景 (0xF2 = 95% 不透明)
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xF2161616);

        // 警戒条纹边线 (3px wide, dashed)
        drawHazardBorder(g, x, y, imageWidth, imageHeight);

        // 模式按钮高亮（动态位置）
        int att = Math.max(0, Math.min(2, this.menu.getMode()));
        // att, computed just above, is the menu mode clamped to 0 to 2. An out-of-range value such
        // as 5 therefore highlights Max and feeds mode 2 to the range helpers.
        int btnW = 47;
        int sx = x + 13;
        int modeRowY = y + 18;
        boolean fiber = this.menu.getLinkMode() == 1;
        // With the fiber link, all three mode slots get dark gray frames. Otherwise one green
        // frame is drawn at sx + att × 52, for example x 65 for mode 1.
        if (fiber) {
            /** 光纤连接：所有模式锁定 */
            for (int i = 0; i < 3; i++) {
                int hx = sx + i * (btnW + 5);
                g.fill(hx, modeRowY, hx + btnW, modeRowY + 16, 0xFF2A2A2A);
                drawButtonFrame(g, hx, modeRowY, btnW, 16, 0xFF424242);
            }
        } else {
            int hx = sx + att * (btnW + 5);
            /** 当前模式：绿色外框 */
            drawButtonFrame(g, hx, modeRowY, btnW, 16, 0xFF4CAF50);
        }

        // 连接方式指示：远程 / 光纤
        int lm = this.menu.getLinkMode();
        int lx = x + 13, lw = 72;
        int linkY = y + LINK_MODE_Y;
        // Link mode 0 puts a blue frame on the remote button. Any other value puts a teal frame on
        // the fiber button.
        if (lm == 0) {
            drawButtonFrame(g, lx, linkY, lw, 16, 0xFF42A5F5);
        } else {
            drawButtonFrame(g, lx + lw + 6, linkY, lw, 16, 0xFF26A69A);
        }

        // 复位按钮（已连接时强调高亮，但仍需二次确认，不会误触）
        boolean linked = this.menu.isLinked();
        int bx = resetX(), by = resetY();
        // The reset is gray when unlinked, red when linked, and dark red for the 6 ticks after a
        // click.
        int rbg = linked
                ? (pressAnim > 0 ? 0xFF7F0000 : 0xFFB71C1C)
                : 0xFF4A4A4A;
        g.fill(bx, by, bx + RESET_W, by + RESET_H, rbg);
        drawHazardBorder(g, bx, by, RESET_W, RESET_H);

        // 复位按钮文字 + 射程提示
        Component rt = Component.translatable("gui.sbw_ew_addon.monitor.reset");
        int rForeground = linked ? 0xFFFFFFFF : 0xFF9E9E9E;
        g.drawCenteredString(this.font, rt, bx + RESET_W / 2, by + 6, rForeground);
        /** 射程提示仅在非光纤模式显示，光纤模式显示模式锁定提示 */
        if (fiber) {
            // With the fiber link, the range hint row at panel y 60 shows a modes-locked message
            // instead.
            Component fc = Component.translatable("gui.sbw_ew_addon.monitor.modes_locked_fiber");
            int fw = this.font.width(fc);
            g.drawString(this.font, fc, x + (this.imageWidth - fw) / 2, y + LINK_MODE_Y - 12, 0xFF616161, false);
        } else {
            // Both ranges come from AdvancedMonitorSignals for the clamped mode and are truncated
            // to whole numbers before formatting. The interference range fills the first
            // placeholder and the disconnect range the second.
            int dr = (int) AdvancedMonitorSignals.disconnectRange(att);
            int ir = (int) AdvancedMonitorSignals.lightInterference(att);
            Component hint = Component.translatable("gui.sbw_ew_addon.monitor.range_hint", ir, dr);
            int hw = this.font.width(hint);
            g.drawString(this.font, hint, x + (this.imageWidth - hw) / 2, y + LINK_MODE_Y - 12, 0xFF808080, false);
        }

        // 电池槽（左 70）+ 光纤槽（右 106）槽位标签
        g.drawCenteredString(this.font, Component.translatable("gui.sbw_ew_addon.monitor.slot_battery"), x + 70, y + BATTERY_SLOT_Y - 11, 0xFF9E9E9E);
        g.drawCenteredString(this.font, Component.translatable("gui.sbw_ew_addon.monitor.slot_fiber"), x + 106, y + BATTERY_SLOT_Y - 11, 0xFF9E9E9E);
        // Each slot is an 18 px cell placed 9 px left of its label's center, so centers at 70 and
        // 106 give left edges at 61 and 97.
        drawSlot(g, x + 61, y + BATTERY_SLOT_Y);   // 电池槽 (70 居中)
        drawSlot(g, x + 97, y + BATTERY_SLOT_Y);  // 光纤槽 (106)

        // 主背包 9×3
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                drawSlot(g, x + 7 + col * 18, y + INV_SLOTS_Y + row * 18);
        // 快捷栏 1×9
        for (int col = 0; col < 9; col++)
            drawSlot(g, x + 7 + col * 18, y + HOTBAR_Y);

        // 能量条
        int barX = x + 20, barY = y + ENERGY_BAR_Y, bw = 136, bh = 5;
        // The bar is 136 px wide. Creative (instabuild) players get a full purple bar. Otherwise
        // the fill is 136 × energy / max, for example 300 / 1000 gives 40 px in yellow, because
        // red is below 0.2, yellow below 0.5 and green otherwise. With max 0 only the dark track
        // shows.
        g.fill(barX, barY, barX + bw, barY + bh, 0xFF2A2A2A);
        /** 创造模式：紫色满格能量条 */
        boolean unlimited = this.minecraft != null && this.minecraft.player != null && this.minecraft.player.getAbilities().instabuild;
        int energy = this.menu.clientEnergy;
        int maxEnergy = this.menu.clientMaxEnergy;
        if (unlimited) {
            g.fill(barX, barY, barX + bw, barY + bh, 0xFFAB47BC);
        } else {
            if (maxEnergy > 0) {
                double r = (double) energy / (double) maxEnergy;
                int fw = (int) (bw * r);
                int c = r < 0.2 ? 0xFFF44336 : r < 0.5 ? 0xFFFFEB3B : 0xFF4CAF50;
                g.fill(barX, barY, barX + fw, barY + bh, c);
            }
        }
    }

    /** 单个按钮的外框（上下左右各 1px） */
    private void drawButtonFrame(GuiGraphics g, int hx, int hy, int w, int h, int color) {
        // The frame lies 1 px outside the given rectangle, so it encloses the widget without
        // covering it.
        g.fill(hx - 1, hy - 1, hx + w + 1, hy, color);       // 上
        g.fill(hx - 1, hy + h, hx + w + 1, hy + h + 1, color); // 下
        g.fill(hx - 1, hy - 1, hx, hy + h + 1, color);       // 左
        g.fill(hx + w, hy - 1, hx + w + 1, hy + h + 1, color); // 右
    }

    /** 绘制警告黄/黑条纹边线（3px 虚线（模拟），四条独立） */
    private void drawHazardBorder(GuiGraphics g, int x, int y, int w, int h) {
        // Each edge repeats 6 px of yellow and 6 px of dark every 12 px, clipped at the far edge.
        // For example, the 130 px reset ends with yellow at 120 to 126 and dark at 126 to 130. The
        // 3 px stripes lie inside the rectangle and overlap at the corners.
        int t = 3;  // 线宽
        int dash = 6; // dash 长度
        // 上
        for (int dx = 0; dx < w; dx += dash * 2) {
            int x2 = Math.min(x + dx + dash, x + w);
            g.fill(x + dx, y, x2, y + t, 0xFFFFEB3B);
            // 黑色缝隙
            g.fill(x + dx + dash, y, Math.min(x + dx + dash * 2, x + w), y + t, 0xFF212121);
        }
        // 下
        for (int dx = 0; dx < w; dx += dash * 2) {
            int x2 = Math.min(x + dx + dash, x + w);
            g.fill(x + dx, y + h - t, x2, y + h, 0xFFFFEB3B);
            g.fill(x + dx + dash, y + h - t, Math.min(x + dx + dash * 2, x + w), y + h, 0xFF212121);
        }
        // 左
        for (int dy = 0; dy < h; dy += dash * 2) {
            int y2 = Math.min(y + dy + dash, y + h);
            g.fill(x, y + dy, x + t, y2, 0xFFFFEB3B);
            g.fill(x, y + dy + dash, x + t, Math.min(y + dy + dash * 2, y + h), 0xFF212121);
        }
        // 右
        for (int dy = 0; dy < h; dy += dash * 2) {
            int y2 = Math.min(y + dy + dash, y + h);
            g.fill(x + w - t, y + dy, x + w, y2, 0xFFFFEB3B);
            g.fill(x + w - t, y + dy + dash, x + w, Math.min(y + dy + dash * 2, y + h), 0xFF212121);
        }
    }

    private void drawSlot(GuiGraphics g, int sx, int sy) {
        // Darker top and left lines with lighter bottom and right lines make the 18 px cell look
        // recessed.
        g.fill(sx,     sy,     sx + 18, sy + 18, 0xFF1B1B1B);
        g.fill(sx,     sy,     sx + 18, sy + 1, 0xFF121212);
        g.fill(sx,     sy,     sx + 1,   sy + 18, 0xFF121212);
        g.fill(sx + 17, sy,     sx + 18, sy + 18, 0xFF2D2D2D);
        g.fill(sx,     sy + 17, sx + 18, sy + 18, 0xFF2D2D2D);
    }

    /**
     * Coordinates here are relative to the panel origin, which is why the labels use titleLabelX
     * and similar values instead of leftPos.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        /** 标签：标题 + Inventory + 能量值 */
        g.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xFFE0E0E0, false);
        g.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xFFE0E0E0, false);

        /** 电池或无限能量 */
        int energy = this.menu.clientEnergy;
        int maxeng = this.menu.clientMaxEnergy;
        boolean unlimited = this.minecraft != null && this.minecraft.player != null && this.minecraft.player.getAbilities().instabuild;
        Component energyText;
        int col;
        if (unlimited) {
            energyText = Component.translatable("hud.sbw_ew_addon.monitor.energy_infinite");
            col = 0xFFE1BEE7;
        } else if (maxeng <= 0) {
            /** 无电池提示 */
            energyText = Component.translatable("gui.sbw_ew_addon.energy.no_battery");
            col = 0xFFA0A0A0;
        } else {
            // %,d groups digits using the default locale's separator, for example "12,500 / 50,000
            // FE". The text is centered with (176 - width) / 2.
            energyText = Component.literal(String.format("%,d", energy) + " / " + String.format("%,d", maxeng) + " FE");
            col = 0xFFA0A0A0;
        }
        int tw = this.font.width(energyText);
        int tx = (this.imageWidth - tw) / 2;
        g.drawString(this.font, energyText, tx, ENERGY_TEXT_Y, col, false);
    }
}
