package com.pelraren.tw4manager;

public final class R {
    public static final class anim {
        public static final int disappear=0x7f040000;
        public static final int grow_from_bottom=0x7f040001;
        public static final int grow_from_bottomleft_to_topright=0x7f040002;
        public static final int grow_from_bottomright_to_topleft=0x7f040003;
        public static final int grow_from_top=0x7f040004;
        public static final int grow_from_topleft_to_bottomright=0x7f040005;
        public static final int grow_from_topright_to_bottomleft=0x7f040006;
        public static final int pump_bottom=0x7f040007;
        public static final int pump_top=0x7f040008;
        public static final int rail=0x7f040009;
        public static final int shrink_from_bottom=0x7f04000a;
        public static final int shrink_from_bottomleft_to_topright=0x7f04000b;
        public static final int shrink_from_bottomright_to_topleft=0x7f04000c;
        public static final int shrink_from_top=0x7f04000d;
        public static final int shrink_from_topleft_to_bottomright=0x7f04000e;
        public static final int shrink_from_topright_to_bottomleft=0x7f04000f;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int list_colors=0x7f070000;
    }
    public static final class drawable {
        public static final int action_item_btn=0x7f020000;
        public static final int action_item_selected=0x7f020001;
        public static final int arrow_down=0x7f020002;
        public static final int arrow_up=0x7f020003;
        public static final int colorful=0x7f020004;
        public static final int fr4gg0r=0x7f020005;
        public static final int handle=0x7f020006;
        public static final int header_gradient=0x7f020007;
        public static final int header_shadow=0x7f020008;
        public static final int icon=0x7f020009;
        public static final int kontak=0x7f02000a;
        public static final int list_gradient=0x7f02000b;
        public static final int list_selector=0x7f02000c;
        public static final int list_shadow=0x7f02000d;
        public static final int noise=0x7f02000e;
        public static final int noise_bg=0x7f02000f;
        public static final int popup=0x7f020010;
        public static final int search_button=0x7f020011;
        public static final int search_gradient=0x7f020012;
        public static final int search_shadow=0x7f020013;
        public static final int sort_alpha=0x7f020014;
        public static final int sort_down=0x7f020015;
        public static final int sort_fav=0x7f020016;
        public static final int tw4manager=0x7f020017;
    }
    public static final class id {
        public static final int arrow_down=0x7f080013;
        public static final int arrow_up=0x7f080012;
        public static final int contentList=0x7f080014;
        public static final int discription=0x7f080005;
        public static final int headerDiv=0x7f080008;
        public static final int headerFrame=0x7f080006;
        public static final int headerImage=0x7f080007;
        public static final int headerShadow=0x7f080009;
        public static final int icon=0x7f080002;
        public static final int iv_icon=0x7f080000;
        public static final int listShadow=0x7f08000c;
        public static final int main_list=0x7f08000d;
        public static final int main_list_img=0x7f08000f;
        public static final int main_list_text=0x7f08000e;
        public static final int newsGallery=0x7f08000b;
        public static final int scroller=0x7f080010;
        public static final int searchShadow=0x7f08000a;
        public static final int title=0x7f080004;
        public static final int titleLayout=0x7f080003;
        public static final int tracks=0x7f080011;
        public static final int tv_title=0x7f080001;
        public static final int widget_list_item_checkbox=0x7f080016;
        public static final int widget_list_item_text=0x7f080015;
        public static final int widgets_list_item_groups_text=0x7f080017;
    }
    public static final class layout {
        public static final int action_item=0x7f030000;
        public static final int content_row=0x7f030001;
        public static final int main=0x7f030002;
        public static final int main_list=0x7f030003;
        public static final int popup=0x7f030004;
        public static final int themes=0x7f030005;
        public static final int widget_list_item=0x7f030006;
        public static final int widgets_list_item_group=0x7f030007;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
    public static final class style {
        public static final int Animations=0x7f060000;
        public static final int Animations_PopDownMenu=0x7f060001;
        public static final int Animations_PopDownMenu_Center=0x7f060002;
        public static final int Animations_PopDownMenu_Left=0x7f060003;
        public static final int Animations_PopDownMenu_Reflect=0x7f060005;
        public static final int Animations_PopDownMenu_Right=0x7f060004;
        public static final int Animations_PopUpMenu=0x7f060006;
        public static final int Animations_PopUpMenu_Center=0x7f060007;
        public static final int Animations_PopUpMenu_Left=0x7f060008;
        public static final int Animations_PopUpMenu_Reflect=0x7f06000a;
        public static final int Animations_PopUpMenu_Right=0x7f060009;
    }
    public static final class styleable {
        public static final int[] NewsGallery={
            0x0101004c
        };
        public static final int NewsGallery_android_galleryItemBackground=0;
    }
}
