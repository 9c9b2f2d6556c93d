/*
 * Builds one scrollable settings page whose rows read from and write to the shared ImgurConfig
 * instance returned by ImgurConfig.get(). Every setting callback changes a config field and calls
 * save() at once, so nothing is written when the screen closes. Toggle buttons and some action
 * buttons call rebuildList, which clears and recreates all rows. This keeps button labels current
 * and shows only the rows that apply: the popup or chat-embed section, and the spread or stack
 * direction row. Rows are created at position 0,0, and each one places its widgets during
 * rendering using the row's content bounds.
 */
package com.jallenex;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * 設定画面（子カテゴリなし、スクロール対応の1ページ構成）。
 * 表示モードに応じてpopup項目またはchat_embed項目を動的に表示。
 */
public class ImgurConfigScreen extends Screen {

    /**
     * Screen that onClose returns to; the blocklist screen gets this screen as its parent, so
     * navigation forms a chain back.
     */
    private final Screen parent;
    /**
     * Created in init, so it is sized from the current width and height each time init runs;
     * buildEntries needs it to exist.
     */
    private ConfigListWidget list;

    public ImgurConfigScreen(Screen parent) {
        super(Component.translatable("jallenex.screen.config"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // スクロールリスト
        this.list = new ConfigListWidget(this.minecraft, this.width, this.height - 64, 32, 25);
        this.addRenderableWidget(list);

        // Must run after the list is assigned, because buildEntries clears and fills it.
        buildEntries();

        // Done ボタン
        this.addRenderableWidget(Button.builder(
                Component.translatable("jallenex.button.done"),
                btn -> this.onClose()
        ).bounds(this.width / 2 - 75, this.height - 28, 150, 20).build());
    }

    /**
     * エントリを全て構築する。表示モードに応じて条件付きエントリを含める。
     */
    private void buildEntries() {
        // Clearing first is what lets rebuildList call this method again without duplicating rows.
        list.clearEntries();
        // Every lambda below captures this one config reference and mutates it in place, followed
        // by save().
        ImgurConfig config = ImgurConfig.get();

        // 共通項目
        list.addEntry(new CategoryEntry(I18n.get("jallenex.category.general")));
        // Switches between the two display modes. The rebuild matters here because the
        // mode-specific section further down is chosen from this field.
        list.addEntry(new EnumEntry(I18n.get("jallenex.config.display_mode"),
                config.displayMode == ImgurConfig.DisplayMode.POPUP ? I18n.get("jallenex.mode.popup") : I18n.get("jallenex.mode.chat_embed"),
                btn -> {
                    // Any value other than POPUP becomes POPUP, so only these two modes are ever
                    // reached from this button.
                    config.displayMode = config.displayMode == ImgurConfig.DisplayMode.POPUP
                            ? ImgurConfig.DisplayMode.CHAT_EMBED : ImgurConfig.DisplayMode.POPUP;
                    config.save();
                    rebuildList();
                }));
        // Sliders do not rebuild the list, because ConfigSlider updates its own label while
        // dragging.
        list.addEntry(new SliderEntry(I18n.get("jallenex.config.max_images"), config.maxImages, 1, 20, 1,
                "", v -> { config.maxImages = v; config.save(); }));
        // Range 100–1000 ms in steps of 50; the stepping is done in ConfigSlider.getSteppedValue.
        list.addEntry(new SliderEntry(I18n.get("jallenex.config.fade_duration"), config.fadeDuration, 100, 1000, 50,
                "ms", v -> { config.fadeDuration = v; config.save(); }));
        // An EnumEntry's button text is fixed when the row is built, so each toggle calls
        // rebuildList to refresh its ON/OFF label.
        list.addEntry(new EnumEntry(I18n.get("jallenex.config.youtube"), config.youtubePreview ? "ON" : "OFF",
                btn -> { config.youtubePreview = !config.youtubePreview; config.save(); rebuildList(); }));
        list.addEntry(new EnumEntry(I18n.get("jallenex.config.twitter"), config.twitterPreview ? "ON" : "OFF",
                btn -> { config.twitterPreview = !config.twitterPreview; config.save(); rebuildList(); }));
        list.addEntry(new EnumEntry(I18n.get("jallenex.config.gif_static"), config.gifAsStatic ? "ON" : "OFF",
                btn -> { config.gifAsStatic = !config.gifAsStatic; config.save(); rebuildList(); }));
        list.addEntry(new EnumEntry(I18n.get("jallenex.config.cache"), config.cacheEnabled ? "ON" : "OFF",
                btn -> { config.cacheEnabled = !config.cacheEnabled; config.save(); rebuildList(); }));
        // Changes no config field; the rebuild just recreates the rows.
        list.addEntry(new ButtonEntry(I18n.get("jallenex.button.clear_cache"),
                btn -> { JalleNexMod.POPUP.clearCache(); rebuildList(); }));
        // Opens the blocklist screen with this screen as its parent; the current rows are left as
        // they are.
        list.addEntry(new ButtonEntry(I18n.get("jallenex.button.manage_blocklist"),
                btn -> this.minecraft.gui.setScreen(new BlockedUsersScreen(this))));

        // ロードタイムアウト設定
        list.addEntry(new SliderEntry(I18n.get("jallenex.config.load_timeout"), config.loadTimeoutSeconds, 3, 60, 1, I18n.get("jallenex.unit.seconds"),
                v -> { config.loadTimeoutSeconds = v; config.save(); }));
        list.addEntry(new EnumEntry(I18n.get("jallenex.config.timeout_behavior"),
                config.timeoutBehavior == ImgurConfig.TimeoutBehavior.RETRY_ONCE ? I18n.get("jallenex.timeout.retry_once") : I18n.get("jallenex.timeout.fail_immediately"),
                btn -> {
                    // Flips between the two timeout behaviours; any value other than RETRY_ONCE
                    // becomes RETRY_ONCE.
                    config.timeoutBehavior = config.timeoutBehavior == ImgurConfig.TimeoutBehavior.RETRY_ONCE
                            ? ImgurConfig.TimeoutBehavior.FAIL_IMMEDIATELY : ImgurConfig.TimeoutBehavior.RETRY_ONCE;
                    config.save();
                    rebuildList();
                }));

        // === モード別セクション ===
        if (config.displayMode == ImgurConfig.DisplayMode.POPUP) {
            // ポップアップ固有項目
            list.addEntry(new CategoryEntry(I18n.get("jallenex.category.popup")));
            // Popup size range is 100–400 px in steps of 10.
            list.addEntry(new SliderEntry(I18n.get("jallenex.config.popup_size"), config.popupSize, 100, 400, 10,
                    "px", v -> { config.popupSize = v; config.save(); }));
            // X and Y are percentages from 0 to 100 in steps of 5.
            list.addEntry(new SliderEntry(I18n.get("jallenex.config.pos_x"), config.popupPosX, 0, 100, 5,
                    "%", v -> { config.popupPosX = v; config.save(); }));
            list.addEntry(new SliderEntry(I18n.get("jallenex.config.pos_y"), config.popupPosY, 0, 100, 5,
                    "%", v -> { config.popupPosY = v; config.save(); }));
            list.addEntry(new SliderEntry(I18n.get("jallenex.config.duration"), config.popupDuration, 3, 180, 1,
                    I18n.get("jallenex.unit.seconds"), v -> { config.popupDuration = v; config.save(); }));
            list.addEntry(new EnumEntry(I18n.get("jallenex.config.spread_mode"), config.spreadMode ? "ON" : "OFF",
                    btn -> { config.spreadMode = !config.spreadMode; config.save(); rebuildList(); }));
            // Only one direction row is shown, chosen by spreadMode. The hidden setting keeps its
            // stored value.
            if (config.spreadMode) {
                list.addEntry(new EnumEntry(I18n.get("jallenex.config.spread_direction"), config.spreadFromRight ? I18n.get("jallenex.spread.right") : I18n.get("jallenex.spread.left"),
                        btn -> { config.spreadFromRight = !config.spreadFromRight; config.save(); rebuildList(); }));
            } else {
                // The label key is built from the lower-cased enum constant name appended to
                // "jallenex.direction.", so every StackDirection constant needs a matching
                // translation key.
                list.addEntry(new EnumEntry(I18n.get("jallenex.config.stack_direction"), I18n.get("jallenex.direction." + config.stackDirection.name().toLowerCase()),
                        btn -> {
                            ImgurConfig.StackDirection[] dirs = ImgurConfig.StackDirection.values();
                            // Cycles through the constants in declaration order and wraps at the
                            // end. With four constants, for example, ordinal 3 gives (3 + 1) % 4 =
                            // 0.
                            int idx = (config.stackDirection.ordinal() + 1) % dirs.length;
                            config.stackDirection = dirs[idx];
                            config.save();
                            rebuildList();
                        }));
            }
            list.addEntry(new EnumEntry(I18n.get("jallenex.config.stack_order"), config.stackNewestFirst ? I18n.get("jallenex.order.newest_first") : I18n.get("jallenex.order.oldest_first"),
                    btn -> { config.stackNewestFirst = !config.stackNewestFirst; config.save(); rebuildList(); }));
        } else {
            // チャット埋め込み固有項目
            list.addEntry(new CategoryEntry(I18n.get("jallenex.category.chat_embed")));
            // Image height in the chat-embed section is measured in chat lines, from 3 to 15.
            list.addEntry(new SliderEntry(I18n.get("jallenex.config.image_height"), config.chatLines, 3, 15, 1,
                    I18n.get("jallenex.unit.lines"), v -> { config.chatLines = v; config.save(); }));
        }

        // 効果音セクション
        list.addEntry(new CategoryEntry(I18n.get("jallenex.category.sound")));
        list.addEntry(new EnumEntry(I18n.get("jallenex.config.sound_enabled"), config.soundEnabled ? "ON" : "OFF",
                btn -> { config.soundEnabled = !config.soundEnabled; config.save(); rebuildList(); }));
        list.addEntry(new EnumEntry(I18n.get("jallenex.config.sound_timing"),
                config.soundTiming == ImgurConfig.SoundTiming.ON_DETECT ? I18n.get("jallenex.timing.on_detect") : I18n.get("jallenex.timing.on_load"),
                btn -> {
                    // Toggles between ON_DETECT and ON_LOAD; any other value becomes ON_DETECT.
                    config.soundTiming = config.soundTiming == ImgurConfig.SoundTiming.ON_DETECT
                            ? ImgurConfig.SoundTiming.ON_LOAD : ImgurConfig.SoundTiming.ON_DETECT;
                    config.save();
                    rebuildList();
                }));
        // Free-text sound id of up to 100 characters. TextInputEntry only commits non-empty text.
        list.addEntry(new TextInputEntry(I18n.get("jallenex.config.sound_id"), config.soundId,
                text -> { config.soundId = text; config.save(); }));
        // Pitch percentage range is 50–200 in steps of 10.
        list.addEntry(new SliderEntry(I18n.get("jallenex.config.sound_pitch"), config.soundPitch, 50, 200, 10,
                "%", v -> { config.soundPitch = v; config.save(); }));

        // ダッシュセクション
        list.addEntry(new CategoryEntry(I18n.get("jallenex.category.dash")));
        list.addEntry(new EnumEntry(I18n.get("jallenex.config.dash_direction"), config.dashClockwise ? I18n.get("jallenex.direction.cw") : I18n.get("jallenex.direction.ccw"),
                btn -> { config.dashClockwise = !config.dashClockwise; config.save(); rebuildList(); }));
        list.addEntry(new SliderEntry(I18n.get("jallenex.config.dash_speed"), config.dashSpeed, 10, 100, 5, "ms",
                v -> { config.dashSpeed = v; config.save(); }));
        list.addEntry(new SliderEntry(I18n.get("jallenex.config.dash_thickness"), config.dashThickness, 1, 5, 1, "px",
                v -> { config.dashThickness = v; config.save(); }));
        // Alpha covers the full 0–255 byte range; 255 is a multiple of the step of 5, so both ends
        // can be reached.
        list.addEntry(new SliderEntry(I18n.get("jallenex.config.dash_alpha"), config.dashAlpha, 0, 255, 5, "",
                v -> { config.dashAlpha = v; config.save(); }));
        // ColorHexEntry only passes on input that is exactly six hex digits, upper-cased.
        list.addEntry(new ColorHexEntry(I18n.get("jallenex.config.dash_color"), config.dashColor,
                hex -> { config.dashColor = hex; config.save(); }));
        list.addEntry(new SliderEntry(I18n.get("jallenex.config.dash_length"), config.dashLength, 1, 20, 1, "px",
                v -> { config.dashLength = v; config.save(); }));
        list.addEntry(new SliderEntry(I18n.get("jallenex.config.dash_gap"), config.dashGap, 1, 20, 1, "px",
                v -> { config.dashGap = v; config.save(); }));

        // デバッグフッター
        list.addEntry(new CategoryEntry(""));
        // Only starts the update check; no config is touched and the list is not rebuilt.
        list.addEntry(new ButtonEntry(I18n.get("jallenex.button.test_update"),
                btn -> UpdateChecker.checkWithFakeVersion("0.0.1")));
        list.addEntry(new ButtonEntry(I18n.get("jallenex.button.reset"), btn -> {
            // Reset is followed by a rebuild so every widget is recreated from the default values.
            config.resetToDefaults();
            rebuildList();
        }));
    }

    /** リストを再構築する */
    private void rebuildList() {
        // Rebuilding the whole list keeps every row's label and visibility consistent with the
        // current config.
        buildEntries();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mx, int my, float delta) {
        // Drawing the title after super.extractRenderState puts it on top of the widgets, inside
        // the 32 px header band.
        super.extractRenderState(ctx, mx, my, delta);
        ctx.centeredText(font, I18n.get("jallenex.screen.config"), width / 2, 13, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        // Nothing needs saving here, because each setting callback already called save() when its
        // value changed.
        this.minecraft.gui.setScreen(this.parent);
    }

    // ===== スクロールリスト =====

    private class ConfigListWidget extends ContainerObjectSelectionList<ConfigEntry> {
        public ConfigListWidget(Minecraft mc, int width, int height, int y, int itemHeight) {
            super(mc, width, height, y, itemHeight);
        }
        @Override
        public int getRowWidth() { return 280; }
        // エントリ追加をpublicで公開
        @Override
        public int addEntry(ConfigEntry entry) { return super.addEntry(entry); }
        // エントリ全クリア
        @Override
        protected void clearEntries() { super.clearEntries(); }
    }

    // ===== エントリ種別 =====

    private abstract class ConfigEntry extends ContainerObjectSelectionList.Entry<ConfigEntry> {}

    /** セクション見出し */
    private class CategoryEntry extends ConfigEntry {
        /**
         * An empty title still draws both rule segments, with a 12 px gap at the centre (textHalfW
         * = 0 / 2 + 6).
         */
        private final String title;
        CategoryEntry(String title) { this.title = title; }

        @Override
        public void extractContent(GuiGraphicsExtractor ctx, int mouseX, int mouseY, boolean hovered, float delta) {
            int y = getContentY();
            int entryWidth = getContentWidth();
            int entryHeight = getContentHeight();
            // The header is centred on the screen's width rather than on getContentX.
            int cx = ImgurConfigScreen.this.width / 2;
            int lineY = y + entryHeight / 2;
            // The rule reaches to 4 px inside each edge of the content, and the text gap adds 6 px
            // on each side of the title. For example, with a content width of 280 and a title 40
            // px wide, lineHalfW = 136 and textHalfW = 26. The left segment then runs from cx-136
            // to cx-26 and the right one from cx+26 to cx+136.
            int lineHalfW = entryWidth / 2 - 4;
            int textW = font.width(title);
            int textHalfW = textW / 2 + 6;
            ctx.fill(cx - lineHalfW, lineY, cx - textHalfW, lineY + 1, 0x66FFFFFF);
            ctx.fill(cx + textHalfW, lineY, cx + lineHalfW, lineY + 1, 0x66FFFFFF);
            // Vertical centring treats the text as 8 px tall, here and in the other row types.
            ctx.centeredText(font, title, cx, y + (entryHeight - 8) / 2, 0xFF55FFFF);
        }

        /**
         * A header has no child widgets, so it gets no input focus and no narration.
         */
        @Override
        public List<? extends NarratableEntry> narratables() { return List.of(); }
        @Override
        public List<? extends GuiEventListener> children() { return List.of(); }
    }

    /** ボタン式設定項目（ラベル: ボタン） */
    private class EnumEntry extends ConfigEntry {
        private final String label;
        private final Button button;

        /**
         * The label is captured as a literal here, which is why toggles must rebuild the list to
         * show a new value.
         */
        EnumEntry(String label, String currentValue, Consumer<Button> onClick) {
            this.label = label;
            this.button = Button.builder(Component.literal(currentValue), btn -> onClick.accept(btn))
                    .bounds(0, 0, 120, 20).build();
        }

        @Override
        public void extractContent(GuiGraphicsExtractor ctx, int mouseX, int mouseY, boolean hovered, float delta) {
            int x = getContentX();
            int y = getContentY();
            int entryWidth = getContentWidth();
            int entryHeight = getContentHeight();
            ctx.text(font, label, x, y + (entryHeight - 8) / 2, 0xFFAAAAAA);
            // Right-aligns the 120 px button within the row on every frame, because the row's
            // position changes as the list scrolls.
            button.setX(x + entryWidth - 120);
            button.setY(y);
            button.extractRenderState(ctx, mouseX, mouseY, delta);
        }

        @Override
        public List<? extends NarratableEntry> narratables() { return List.of(button); }
        /**
         * Returning the button as a child is what lets the list route clicks and focus to it.
         */
        @Override
        public List<? extends GuiEventListener> children() { return List.of(button); }
    }

    /** 数値スライダー（ラベル: スライダー + 値） */
    private class SliderEntry extends ConfigEntry {
        private final String label;
        private final ConfigSlider slider;

        SliderEntry(String label, int value, int min, int max, int step, String suffix, IntConsumer onChange) {
            this.label = label;
            // Created at 0,0 and 120×20; the real position is set in extractContent.
            this.slider = new ConfigSlider(0, 0, 120, 20, value, min, max, step, suffix, onChange);
        }

        @Override
        public void extractContent(GuiGraphicsExtractor ctx, int mouseX, int mouseY, boolean hovered, float delta) {
            int x = getContentX();
            int y = getContentY();
            int entryWidth = getContentWidth();
            int entryHeight = getContentHeight();
            ctx.text(font, label, x, y + (entryHeight - 8) / 2, 0xFFAAAAAA);
            // Moves the slider to the row's right edge each frame, just as EnumEntry does with its
            // button.
            slider.setX(x + entryWidth - 120);
            slider.setY(y);
            slider.extractRenderState(ctx, mouseX, mouseY, delta);
        }

        @Override
        public List<? extends NarratableEntry> narratables() { return List.of(slider); }
        @Override
        public List<? extends GuiEventListener> children() { return List.of(slider); }
    }

    /** ドラッグ可能な数値スライダー */
    private static class ConfigSlider extends AbstractSliderButton {
        /**
         * Value bounds and step for the integer setting; the base class stores the position as a
         * 0–1 fraction in value.
         */
        private final int min, max, step;
        private final String suffix;
        private final IntConsumer onChange;

        ConfigSlider(int x, int y, int width, int height, int value, int min, int max, int step, String suffix, IntConsumer onChange) {
            // Converts the stored integer to a fraction of the range. For example, a fade duration
            // of 300 in 100–1000 becomes 200 / 900 ≈ 0.222.
            super(x, y, width, height, Component.empty(), (double) (value - min) / (max - min));
            this.min = min;
            this.max = max;
            this.step = step;
            this.suffix = suffix;
            this.onChange = onChange;
            // The base constructor was given an empty message, so the label is filled in here.
            updateMessage();
        }

        private int getSteppedValue() {
            // Maps the 0–1 position back onto the range, then rounds to the nearest multiple of
            // step counted from zero, and finally clamps to [min, max]. For example, for fade
            // duration, 0.25 gives raw 325, and 325 / 50 = 6.5, which rounds to 7 and yields 350.
            double raw = value * (max - min) + min;
            int stepped = (int) (Math.round(raw / step) * step);
            return Math.max(min, Math.min(max, stepped));
        }

        @Override
        protected void updateMessage() {
            // Shows the stepped value followed by its suffix, for example "350ms" or "20%".
            setMessage(Component.literal(getSteppedValue() + suffix));
        }

        @Override
        protected void applyValue() {
            // Snaps the stored fraction to the stepped value so the knob moves in discrete steps.
            // The callback receives that same integer, so the saved value always matches the
            // label.
            int stepped = getSteppedValue();
            this.value = (double) (stepped - min) / (max - min);
            onChange.accept(stepped);
        }
    }

    /** 16進数テキスト入力（ラベル: [textbox] + カラープレビュー） */
    private class ColorHexEntry extends ConfigEntry {
        private final String label;
        private final EditBox textField;

        ColorHexEntry(String label, String currentHex, Consumer<String> onChange) {
            this.label = label;
            // Sized for six characters, with the "#" and the colour preview drawn to its left.
            this.textField = new EditBox(font, 0, 0, 80, 18, Component.empty());
            this.textField.setMaxLength(6);
            // The value is set before the responder is installed, so loading the current colour
            // does not trigger a save.
            this.textField.setValue(currentHex);
            this.textField.setResponder(text -> {
                // Partial or invalid input stays in the box but is not committed. Only a complete
                // six-digit value reaches the callback, upper-cased.
                if (text.matches("[0-9A-Fa-f]{6}")) {
                    onChange.accept(text.toUpperCase());
                }
            });
        }

        @Override
        public void extractContent(GuiGraphicsExtractor ctx, int mouseX, int mouseY, boolean hovered, float delta) {
            int x = getContentX();
            int y = getContentY();
            int entryWidth = getContentWidth();
            int entryHeight = getContentHeight();
            ctx.text(font, label, x, y + (entryHeight - 8) / 2, 0xFFAAAAAA);
            // The field is right-aligned and 80 px wide. The "#" sits 10 px to its left, and the
            // preview square occupies from 30 to 14 px left of it.
            int fieldX = x + entryWidth - 80;
            textField.setX(fieldX);
            textField.setY(y + 1);
            textField.extractRenderState(ctx, mouseX, mouseY, delta);

            // "#" プレフィックス
            ctx.text(font, "#", fieldX - 10, y + (entryHeight - 8) / 2, 0xFFAAAAAA);

            // カラープレビュー（テキストフィールドの左）
            try {
                // Parses the current box text rather than the saved value, so a partial entry such
                // as "FF" still previews, as 0x0000FF. Text that does not parse skips the preview.
                int rgb = Integer.parseInt(textField.getValue(), 16);
                // Forces full alpha so the preview fill is opaque whatever the typed digits are.
                int previewColor = 0xFF000000 | rgb;
                ctx.fill(fieldX - 30, y + 3, fieldX - 14, y + 19, previewColor);
                // Four 1 px strips frame the 16×16 square, from fieldX-31 to fieldX-13
                // horizontally and y+2 to y+20 vertically.
                ctx.fill(fieldX - 31, y + 2, fieldX - 13, y + 3, 0xFF555555);
                ctx.fill(fieldX - 31, y + 19, fieldX - 13, y + 20, 0xFF555555);
                ctx.fill(fieldX - 31, y + 2, fieldX - 30, y + 20, 0xFF555555);
                ctx.fill(fieldX - 14, y + 2, fieldX - 13, y + 20, 0xFF555555);
            } catch (NumberFormatException ignored) {}
        }

        @Override
        public List<? extends NarratableEntry> narratables() { return List.of(textField); }
        @Override
        public List<? extends GuiEventListener> children() { return List.of(textField); }
    }

    /** テキスト入力（ラベル: [textbox]） */
    private class TextInputEntry extends ConfigEntry {
        private final String label;
        private final EditBox textField;

        TextInputEntry(String label, String currentValue, Consumer<String> onChange) {
            this.label = label;
            this.textField = new EditBox(font, 0, 0, 160, 18, Component.empty());
            this.textField.setMaxLength(100);
            // As in ColorHexEntry, the initial value is set before the responder so that opening
            // the screen does not save.
            this.textField.setValue(currentValue);
            this.textField.setResponder(text -> {
                // Clearing the box leaves the previously saved text in the config, because empty
                // input is never passed on.
                if (!text.isEmpty()) onChange.accept(text);
            });
        }

        @Override
        public void extractContent(GuiGraphicsExtractor ctx, int mouseX, int mouseY, boolean hovered, float delta) {
            int x = getContentX();
            int y = getContentY();
            int entryWidth = getContentWidth();
            int entryHeight = getContentHeight();
            ctx.text(font, label, x, y + (entryHeight - 8) / 2, 0xFFAAAAAA);
            // Right-aligns the 160 px field, one pixel lower than the row top so it matches
            // ColorHexEntry.
            textField.setX(x + entryWidth - 160);
            textField.setY(y + 1);
            textField.extractRenderState(ctx, mouseX, mouseY, delta);
        }

        @Override
        public List<? extends NarratableEntry> narratables() { return List.of(textField); }
        @Override
        public List<? extends GuiEventListener> children() { return List.of(textField); }
    }

    /** アクションボタン（中央配置） */
    private class ButtonEntry extends ConfigEntry {
        private final Button button;

        ButtonEntry(String label, Consumer<Button> onClick) {
            // No separate label is drawn; the text appears only on the button, which is as wide as
            // the list row.
            this.button = Button.builder(Component.literal(label), btn -> onClick.accept(btn))
                    .bounds(0, 0, 280, 20).build();
        }

        @Override
        public void extractContent(GuiGraphicsExtractor ctx, int mouseX, int mouseY, boolean hovered, float delta) {
            int x = getContentX();
            int y = getContentY();
            int entryWidth = getContentWidth();
            // Centres the 280 px button; with a content width of 280 the offset is 0.
            button.setX(x + (entryWidth - 280) / 2);
            button.setY(y);
            button.extractRenderState(ctx, mouseX, mouseY, delta);
        }

        @Override
        public List<? extends NarratableEntry> narratables() { return List.of(button); }
        @Override
        public List<? extends GuiEventListener> children() { return List.of(button); }
    }
}
