/*
 * Provides a screen for editing the blocked-nickname list stored in ImgurConfig. A text field with
 * an add button appends a trimmed nickname, and a scrolling list shows one row per stored name,
 * each with its own remove button. Every add or remove saves the config and then rebuilds the list
 * from config.blockedUsers, so the rows mirror the stored list in its order. Closing the screen
 * returns to the parent screen given at construction.
 */
package com.jallenex;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * 블락 유저 관리 화면.
 * 닉네임 입력 + 추가 버튼, 스크롤 가능한 목록, 각 항목 우측 X 버튼으로 삭제.
 */
public class BlockedUsersScreen extends Screen {

    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    private EditBox nameField;
    private UserListWidget list;

    public BlockedUsersScreen(Screen parent) {
        super(Component.translatable("jallenex.screen.blocklist"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // 닉네임 입력 필드
        nameField = new EditBox(this.font, this.width / 2 - 110, 32, 180, 20,
                Component.translatable("jallenex.field.nickname"));
        // Nicknames are capped at 32 characters at input time.
        nameField.setMaxLength(32);
        nameField.setHint(Component.translatable("jallenex.field.nickname_placeholder"));
        this.addRenderableWidget(nameField);

        // 추가 버튼
        this.addRenderableWidget(Button.builder(Component.translatable("jallenex.button.add"), btn -> {
            // Whitespace-only input is ignored and leaves the field untouched; the duplicate check
            // uses String equality, so a name differing only in case is added as a new entry.
            String nick = nameField.getValue().trim();
            if (!nick.isEmpty()) {
                ImgurConfig config = ImgurConfig.get();
                if (!config.blockedUsers.contains(nick)) {
                    config.blockedUsers.add(nick);
                    config.save();
                }
                // The field is cleared and the list rebuilt even when the name was already present
                // and nothing was saved.
                nameField.setValue("");
                rebuildList();
            }
        }).bounds(this.width / 2 + 75, 32, 40, 20).build());

        // 블락 유저 목록
        this.list = new UserListWidget(this.minecraft, this.width, this.height - 100, 60, 22);
        this.addRenderableWidget(this.list);
        // Must run after the list is created, since rebuildList writes into this.list.
        rebuildList();

        // 닫기 버튼
        this.addRenderableWidget(Button.builder(Component.translatable("jallenex.button.done"), btn -> this.onClose())
                .bounds(this.width / 2 - 75, this.height - 28, 150, 20).build());
    }

    /** 블락 목록을 다시 빌드 */
    private void rebuildList() {
        // Rows are rebuilt from the config each time, so entries never keep stale names after an
        // add or remove.
        list.clearEntries();
        ImgurConfig config = ImgurConfig.get();
        for (int i = 0; i < config.blockedUsers.size(); i++) {
            list.addEntry(new UserEntry(config.blockedUsers.get(i), i));
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        super.extractRenderState(ctx, mouseX, mouseY, delta);

        // Drawn after super so the title sits above the widgets, centred at y 13.
        ctx.centeredText(this.font, I18n.get("jallenex.screen.blocklist"), this.width / 2, 13, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(parent);
    }

    // =================================================================
    // 목록 위젯 (ContainerObjectSelectionList)
    // 각 항목이 자체적으로 그리기를 담당
    // =================================================================

    private class UserListWidget extends ContainerObjectSelectionList<UserEntry> {

        public UserListWidget(Minecraft client, int width, int height, int y, int itemHeight) {
            super(client, width, height, y, itemHeight);
        }

        @Override
        public int getRowWidth() {
            // Fixed 260-pixel rows; the remove button is positioned from this width.
            return 260;
        }

        @Override
        public int addEntry(UserEntry entry) {
            // Re-declared public so the enclosing screen, which sits outside the base list class's
            // package, can call it.
            return super.addEntry(entry);
        }

        @Override
        protected void clearEntries() {
            super.clearEntries();
        }
    }

    // =================================================================
    // 목록 항목 (Entry)
    // =================================================================

    private class UserEntry extends ContainerObjectSelectionList.Entry<UserEntry> {
        private final String name;
        private final Button removeBtn;

        UserEntry(String name, int index) {
            this.name = name;
            this.removeBtn = Button.builder(Component.literal("X").withStyle(s -> s.withColor(0xFF5555)), btn -> {
                ImgurConfig config = ImgurConfig.get();
                // List.remove(Object) drops only the first equal name, then the rebuild replaces
                // this entry.
                config.blockedUsers.remove(name);
                config.save();
                rebuildList();
            }).bounds(0, 0, 20, 20).build();
        }

        /**
         * 항목 콘텐츠 렌더링 — 닉네임 텍스트와 삭제 버튼을 그린다.
         */
        @Override
        public void extractContent(GuiGraphicsExtractor ctx, int mouseX, int mouseY, boolean hovered, float delta) {
            int x = this.getContentX();
            int y = this.getContentY();
            int entryWidth = this.getContentWidth();
            // Text y centres an 8-pixel line in the row: with a row height of 20 it is drawn at y
            // + 6.
            int entryHeight = this.getContentHeight();

            // 닉네임 텍스트 (좌측, 세로 중앙)
            ctx.text(BlockedUsersScreen.this.font, name, x + 4, y + (entryHeight - 8) / 2, 0xFFAAAAAA);

            // 삭제 버튼 (우측)
            removeBtn.setX(x + entryWidth - 22);
            // A 20-wide button at x + width - 22 ends 2 pixels before the row edge. For example,
            // with x 100 and width 260 it spans 338 to 358.
            removeBtn.setY(y);
            removeBtn.extractRenderState(ctx, mouseX, mouseY, delta);
        }

        /**
         * 내레이션 대상 위젯 목록.
         */
        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(removeBtn);
        }

        /**
         * 클릭/포커스 대상 위젯 — 삭제 버튼으로 클릭 이벤트 전달.
         */
        @Override
        public List<? extends GuiEventListener> children() {
            // Only the remove button receives clicks and focus, and narratables lists it alone as
            // well, so the name text is neither clickable nor narrated.
            return List.of(removeBtn);
        }
    }
}
