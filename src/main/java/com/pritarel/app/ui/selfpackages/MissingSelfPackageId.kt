/*
 * An exception carrying a fixed message. saveSelfPackage catches it to flag creation as
 * unconfirmed.
 */
package com.pritarel.app.ui.selfpackages

class MissingSelfPackageId : IllegalStateException(
    "套餐已保存但未返回新ID，请关闭面板刷新列表确认，勿重复新建"
)
