/*
 * Resolves a section's logo both to a remote URL, read from two parsed XML documents, and to a
 * local PNG path under the app's files directory. getRemoteUrl tries the primary parser first,
 * falls back to the secondary one, and prefixes any value it finds with the indirizzo string
 * resource.
 */
package com.pellaTia.apptc20.utils;

import android.content.Context;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.StringUtils;

import java.io.File;

public class LogoUrlCreator implements UrlCreator {

    private WauXMLDomParser parserPrimario;
    private WauXMLDomParser parserSecondario;
    private String idEvento;
    private Context context;
    private String codApp;


    public LogoUrlCreator(Context context,String idEvento,String codApp, WauXMLDomParser parserPrimario, WauXMLDomParser parserSecondario){
        this.context=context;
        this.idEvento=idEvento;
        this.codApp=codApp;
        this.parserPrimario=parserPrimario;
        this.parserSecondario=parserSecondario;
    }

    @Override
    public String getRemoteUrl(String param) {
        return trovaurl(param);
    }

    /**
     * Returns null when parserPrimario is null or both lookups give an empty string. For example,
     * sezione "news" first looks up sponsorLogo_news in the primary items.
     */
    private String trovaurl(String sezione) {
        String url=null;
        if (parserPrimario != null){
            String logo = "sponsorLogo_"+sezione;
            url=StringUtils.getFileUrlFromXml(parserPrimario,parserPrimario.getItems(),logo);

            if ("".equals(url) && (parserSecondario!=null)){
                // The secondary document is searched for logoSoggetto only when idEvento is null,
                // appMULTI or "0"; for any other event it is searched for the same sponsorLogo_
                // key.
                if (idEvento == null || "appMULTI".equals(idEvento) || "0".equals(idEvento)){
                    logo = "logoSoggetto";
                }
                url=StringUtils.getFileUrlFromXml(parserSecondario, parserSecondario.getItems(), logo);
            }
            if (!"".equals(url)){
                url=context.getResources().getString(R.string.indirizzo)+url;
            } else{
                url=null;
            }
        }
        return url;
    }

    @Override
    public File getFileForSezione(String sezione) {
        String path = context.getFilesDir().getAbsolutePath()+File.separator;
        if (idEvento == null || "0".equals(idEvento)){
            path=path+"appMULTI"+File.separator;
        } else {
            path=path+idEvento+File.separator;
        }
        path=path+ "Logo_" + sezione + ".png";
        return new File(path);
    }
}
