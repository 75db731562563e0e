/*
 * Holds drawable id tables for several item categories alongside matching string name tables;
 * within a category, the int array and the string array line up by index.
 */
package com.mirilio.fj.gongyang;

import com.mirilio.fj.R;

public class GongYangConstant {
	/**
	 * Entry i is the image for page i of FoxiangActivity, whose title comes from
	 * xiuxing_fo_name[i], so this order and that string array must agree; there are 15 entries.
	 */
	public static int []foxiangType = {R.drawable.xiuxing_foxiang_shijiamoni,
		R.drawable.xiuxing_foxiang_anituofo, R.drawable.xiuxing_foxiang_yaoshi,
		R.drawable.xiuxing_foxiang_guanyin, R.drawable.xiuxing_foxiang_dizang,
		R.drawable.xiuxing_foxiang_wensu, R.drawable.xiuxing_foxiang_puxian,
		R.drawable.xiuxing_foxiang_nile,R.drawable.xiuxing_foxiang_budongzun,
		R.drawable.xiuxing_foxiang_dashezhi, R.drawable.xiuxing_foxiang_darirulai,
		R.drawable.xiuxing_foxiang_xukongzang, R.drawable.xiuxing_foxiang_zhunti,
		R.drawable.xiuxing_foxiang_weituo, R.drawable.xiuxing_foxiang_qianshouguanyin};
	
	/**
	 * Nine drawables; type_fruit_name lists their resource names in the same order, so index 2
	 * here pairs with xiuxing_fruit_lizhi there.
	 */
	public static int []fruitType = {R.drawable.xiuxing_fruit_chengzi,
		R.drawable.xiuxing_fruit_apple, R.drawable.xiuxing_fruit_lizhi,
		R.drawable.xiuxing_fruit_taozi, R.drawable.xiuxing_fruit_putao,
		R.drawable.xiuxing_fruit_yintao, R.drawable.xiuxing_fruit_xueli,
		R.drawable.xiuxing_fruit_renshen,R.drawable.xiuxing_fruit_fotou};
	
	/**
	 * Seven drawables, paired by index with the seven strings of type_xiang_name.
	 */
	public static int []xiangType = {R.drawable.xiuxing_xiang_pingan,
		R.drawable.xiuxing_xiang_zhihui, R.drawable.xiuxing_xiang_xiaozai,
		R.drawable.xiuxing_xiang_zengyuan, R.drawable.xiuxing_xiang_zengfu,
		R.drawable.xiuxing_xiang_qiuzi, R.drawable.xiuxing_xiang_zengcai};

	/**
	 * Eight drawables, paired by index with the eight strings of type_huaping_name.
	 */
	public static int []huapingType = {R.drawable.xiuxing_huaping_diyongjinlian,
		R.drawable.xiuxing_huaping_huangjiang, R.drawable.xiuxing_huaping_miangui,
		R.drawable.xiuxing_huaping_jidanhua, R.drawable.xiuxing_huaping_wenshu,
		R.drawable.xiuxing_huaping_hehua, R.drawable.xiuxing_huaping_yulan,
		R.drawable.xiuxing_huaping_mantuoluo};
	
	/**
	 * Seven entries. cupTypeShow uses the same first two drawables and the _more variant for
	 * indexes 2 to 6, so the same index picks matching items in both arrays.
	 */
	public static int []cupType = {R.drawable.xiuxing_cup, R.drawable.tea_water,
		R.drawable.tea_qimenhongcha, R.drawable.tea_wuyiyancha, R.drawable.tea_biluochun,
		R.drawable.tea_xihulongjin, R.drawable.tea_tieguanyin};
	
	public static int []cupTypeShow = {R.drawable.xiuxing_cup, R.drawable.tea_water,
		R.drawable.tea_qimenhongcha_more, R.drawable.tea_wuyiyancha_more, R.drawable.tea_biluochun_more,
		R.drawable.tea_xihulongjin_more, R.drawable.tea_tieguanyin_more};
	
	public static int []spendGongde = {80, 100, 150, 200};
	
	/**
	 * Each string equals the name of the drawable at the same index in foxiangType, giving a text
	 * form of that id.
	 */
	public static String []type_foxiang_name = {"xiuxing_foxiang_shijiamoni",
		"xiuxing_foxiang_anituofo", "xiuxing_foxiang_yaoshi", "xiuxing_foxiang_guanyin", 
		"xiuxing_foxiang_dizang", "xiuxing_foxiang_wensu", "xiuxing_foxiang_puxian", 
		"xiuxing_foxiang_nile", "xiuxing_foxiang_budongzun", "xiuxing_foxiang_dashezhi", 
		"xiuxing_foxiang_darirulai", "xiuxing_foxiang_xukongzang", "xiuxing_foxiang_zhunti", 
		"xiuxing_foxiang_weituo","xiuxing_foxiang_qianshouguanyin"};
	
	public static String []type_fruit_name = {"xiuxing_fruit_chengzi", "xiuxing_fruit_apple", 
		"xiuxing_fruit_lizhi", "xiuxing_fruit_taozi", "xiuxing_fruit_putao", 
		"xiuxing_fruit_yintao", "xiuxing_fruit_xueli", "xiuxing_fruit_renshen", 
		"xiuxing_fruit_fotou"};
	
	public static String []type_xiang_name = {"xiuxing_xiang_pingan", "xiuxing_xiang_zhihui", 
		"xiuxing_xiang_xiaozai", "xiuxing_xiang_zengyuan", "xiuxing_xiang_zengfu", 
		"xiuxing_xiang_qiuzi", "xiuxing_xiang_zengcai"};
	
	public static final String []type_huaping_name = {"xiuxing_huaping_diyongjinlian", "xiuxing_huaping_huangjiang", 
		"xiuxing_huaping_miangui", "xiuxing_huaping_jidanhua", "xiuxing_huaping_wenshu", 
		"xiuxing_huaping_hehua", "xiuxing_huaping_yulan", "xiuxing_huaping_mantuoluo"};
	
	/**
	 * Unlike the other name tables, these strings differ from the cupType drawable names: index 0
	 * is xiuxing_cup_jingbei while cupType[0] is xiuxing_cup, so only the positions line up.
	 */
	public static final String []type_cup_name = {"xiuxing_cup_jingbei", 
		"xiuxing_cup_water", "xiuxing_cup_qimenhongcha", "xiuxing_cup_wuyiyancha", 
		"xiuxing_cup_biluochun", "xiuxing_cup_xihulongjin", "xiuxing_cup_tieguanyin"};
	
	
}
