package com.solvibex.gestorlocal;

public final class R {
    private R() { }

    public static final class drawable {
        public static int ic_app = 2131165323;
        public static int ic_back = 2131165325;
        public static int ic_search = 2131165342;
        public static int bg_dialog_bootstrap_blue = 2131165305;
        public static int bg_dialog_icon = 2131165306;
        public static int bg_status_ok = 2131165307;
        public static int bg_status_overdue = 2131165308;
        public static int bg_status_today = 2131165309;
        private drawable() { }
    }

    public static final class layout {
        public static int activity_main = 2131427359;
        public static int activity_clients = 2131427358;
        public static int activity_client_detail = 2131427356;
        public static int activity_client_form = 2131427357;
        public static int item_client = 2131427380;
        public static int dialog_start_today_whatsapp = 2131427376;
        public static int dialog_whatsapp_sequence_confirmation = 2131427377;
        private layout() { }
    }

    public static final class menu {
        public static int menu_main = 2131558400;
        private menu() { }
    }

    public static final class id {
        public static int btnAdd = 2131230809;
        public static int btnDialogCancel = 2131230811;
        public static int btnSequenceStop = 2131230818;
        public static int btnSequenceRetry = 2131230817;
        public static int btnSequenceNext = 2131230816;
        public static int btnDialogStart = 2131230812;
        public static int btnEdit = 2131230813;
        public static int btnRenew = 2131230814;
        public static int btnSave = 2131230815;
        public static int btnDelete = 2131230810;
        public static int btnWhatsApp = 2131230819;
        public static int editAppDueDate = 2131230883;
        public static int editApplication = 2131230884;
        public static int editDueDate = 2131230885;
        public static int editKey = 2131230886;
        public static int editMac = 2131230887;
        public static int editName = 2131230888;
        public static int editNotes = 2131230889;
        public static int dialogConfirmationTitle = 2131230863;
        public static int dialogConfirmationProgress = 2131230862;
        public static int dialogMessage = 2131230864;
        public static int editOperator = 2131230890;
        public static int editPassword = 2131230891;
        public static int editPhone = 2131230892;
        public static int editPlan = 2131230893;
        public static int editSearch = 2131230894;
        public static int editUrl = 2131230895;
        public static int editUsername = 2131230896;
        public static int editValue = 2131230897;
        public static int loading = 2131230964;
        public static int recyclerClients = 2131231077;
        public static int txtName = 2131231195;
        public static int txtCount = 2131231191;
        public static int action_settings = 2131230784;
        public static int toolbar = 2131231176;
        public static int txtDetails = 2131231192;
        public static int txtDue = 2131231193;
        public static int txtInfo = 2131231194;
        public static int txtStatus = 2131231196;
        public static int webView = 2131231209;
        private id() { }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int notification_channel_description = 2131689627;
        public static int notification_channel_name = 2131689628;
        private string() { }
    }

    public static final class color {
        public static int dialog_blue = 2131034201;
        public static int dialog_blue_stroke = 2131034202;
        public static int dialog_text_light = 2131034203;
        public static int surface = 2131034886;
        public static int text_primary = 2131034893;
        public static int text_secondary = 2131034894;
        public static int white = 2131034898;
        public static int blue_primary = 2131034147;
        public static int blue_dark = 2131034145;
        public static int blue_light = 2131034146;

        public static int success = 2131034885;
        public static int divider = 2131034208;

        public static int warning = 2131034897;

        public static int danger = 2131034162;
        private color() { }
    }

    public static final class dimen {
        public static int dialog_horizontal_margin = 2131099790;
        public static int dialog_max_width = 2131099791;
        private dimen() { }
    }

    public static final class style {
        public static int Theme_GestorLocal = 2131755559;
        private style() { }
    }

    public static final class xml {
        public static int file_paths = 2131886080;
        private xml() { }
    }
}
