/*
 * Content-element contract that adds processPaths, which resolves an element's path values against
 * a filesystem and a base folder.
 */
package com.garnolor.rdm.templates.server.config.elements.content;

import com.garnolor.mdm.be.shared.filesystem.IFilesystem;
import com.garnolor.mdm.shared.to.templates.content.BaseContentObjectTO;
import com.garnolor.rdm.templates.server.config.elements.ITemplateElement;

public interface ITemplateContentElement<T extends BaseContentObjectTO> extends ITemplateElement<T> {
    void processPaths(IFilesystem<?> fs, String baseFolder);
}
