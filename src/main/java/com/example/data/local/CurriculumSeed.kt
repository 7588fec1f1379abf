/*
 * Static course content for a Portuguese-language chaplaincy course: three study modules and a
 * twenty-question multiple-choice quiz, held as constant entity instances in one singleton. Two
 * read-only lists are exposed, module records first and question records second, with no functions
 * or mutable state. Modules and questions share no numeric key; each question carries a short area
 * name in moduleTag that is a substring of a module title rather than an exact copy of it. Every
 * value is a literal, so the data is identical on every run and on every access.
 */
package com.example.data.local

/**
 * As a Kotlin object, a single instance is created on first access, and its two properties are
 * initialised in declaration order: modules before questions. Both are built with listOf, so
 * callers get read-only List views and cannot add or remove entries through them. The entity
 * instances themselves are created once and then shared by every reader for the life of the
 * process. To change course content, edit these literals directly; nothing here merges with or
 * checks against data already stored elsewhere.
 */
object CurriculumSeed {
    /**
     * Three modules with ids 1 to 3 and orderNumber 1 to 3. Any added module needs a fresh id and
     * its own orderNumber to avoid duplicates. The fullContent and didacticMaterial texts are raw
     * strings passed through trimIndent, which drops the blank first and last lines produced by the
     * opening and closing quotes and strips the shared leading indentation. The blank lines
     * between numbered headings are kept, and each numbered heading and bullet line starts at
     * column zero. Study time adds up to 90 + 90 + 75 = 255 minutes across the three modules.
     */
    val modules = listOf(
        // --- MÓDULO 1: HOSPITALAR ---
        CourseModuleEntity(
            id = 1,
            orderNumber = 1,
            title = "Módulo 1 — Capelania Hospitalar",
            subtitle = "Assistência humanizada, ética clínica, biossegurança e sigilo",
            presentation = "Este módulo prepara o capelão para atuar em ambientes hospitalares, clínicas e leitos de terapia intensiva com extrema sensibilidade, respeito às normas sanitárias e rigor ético-legal.",
            fullContent = """
            1. ABORDAGEM DELICADA AO LEITO
            • Aproxime-se do leito somente após verificar com a equipe de enfermagem se o momento é adequado e se o paciente deseja receber visita.
            • Bata suavemente antes de entrar, apresente-se de forma serena, identifique sua função de capelão e respeite o cansaço físico e emocional do enfermo.
            • Mantenha o tom de voz suave, postura acolhedora e nunca imponha contato físico ou pregações invasivas.

            2. ÉTICA E RESPEITO AO PACIENTE
            • O paciente encontra-se em situação de vulnerabilidade; toda interação deve preservar sua dignidade, autonomia e vontade.
            • Jamais critique tratamentos médicos, prescrições ou condutas da equipe de saúde.
            • Caso o paciente recuse atendimento espiritual, retire-se com cortesia e respeito imediato.

            3. RESPEITO À DIVERSIDADE DE CRENÇAS
            • A capelania hospitalar atende pessoas de todas as matrizes religiosas e também pessoas sem religião declarada.
            • Não realize proselitismo ou tentativas de conversão no leito hospitalar.
            • Adapte a assistência espiritual ao credo do paciente ou, quando solicitado, facilite o contato com um representante da fé dele.

            4. BIOSSEGURANÇA E PREVENÇÃO DE INFECÇÕES
            • A higienização das mãos com água e sabão ou álcool 70% é obrigatória antes e após cada atendimento.
            • Utilize Equipamentos de Proteção Individual (EPIs) — avental, máscara, luvas ou touca — sempre que indicado pelo protocolo da ala (isolamento, UTI, oncologia).
            • Evite apoiar bolsas, livros ou objetos pessoais sobre leitos e mesas auxiliares de medicação.

            5. CUMPRIMENTO DAS NORMAS SANITÁRIAS HOSPITALARES
            • Respeite rigorosamente os horários de visitação, fluxos de circulação e sinalizações de controle de infecção hospitalar (CCIH).
            • Capelães com sintomas gripais, febre ou infecções contagiosas devem suspender imediatamente as visitas presenciais.
            • Nunca leve alimentos, bebidas, óleos ou objetos não autorizados para o interior do leito.

            6. SIGILO E CONFIDENCIALIDADE DAS INFORMAÇÕES
            • Tudo o que for ouvido no leito — confissões, conflitos familiares, diagnósticos e angústias — está protegido pelo sigilo pastoral e ético.
            • É proibido fotografar pacientes, publicar relatos identificáveis em redes sociais ou comentar casos clínicos com terceiros.

            7. LEI GERAL DE PROTEÇÃO DE DADOS (LGPD — LEI Nº 13.709/2018)
            • Dados pessoais e dados sensíveis (saúde, convicção religiosa) coletados em atendimentos só podem ser tratados para a finalidade estritamente assistencial e com consentimento.
            • Não armazene fichas de pacientes ou prontuários em aparelhos pessoais sem proteção e nunca compartilhe dados em grupos de mensagens.

            8. LIMITES PROFISSIONAIS E ÉTICOS
            • O capelão não substitui médicos, enfermeiros, psicólogos nem assistentes sociais.
            • Nunca dê pareceres clínicos, prognósticos ou recomendações de suspensão de medicamentos.

            9. ATUAÇÃO HUMANIZADA DO CAPELÃO HOSPITALAR
            • Humanizar é enxergar a pessoa integralmente (corpo, mente e espírito), oferecendo presença solidária ao paciente, aos familiares e também aos profissionais de saúde sobrecarregados.
            """.trimIndent(),
            didacticMaterial = """
            GUIA PRÁTICO DE BOLSO — CAPELANIA HOSPITALAR (ICBM)
            • Checklist Pré-Visita: Crachá visível • Mãos higienizadas • Consulta prévia ao posto de enfermagem • Celular no modo silencioso.
            • Duração ideal da visita: 5 a 15 minutos, observando sinais de fadiga do paciente.
            • Regra de Ouro da LGPD: Nenhum dado clínico ou foto pode ser registrado sem consentimento formal e base legal hospitalar.
            • Postura Interdisciplinar: O capelão integra a rede de cuidado humanizado em cooperação harmônica com a equipe multiprofissional.
            """.trimIndent(),
            estimatedMinutes = 90
        ),
        // --- MÓDULO 2: PRISIONAL ---
        CourseModuleEntity(
            id = 2,
            orderNumber = 2,
            title = "Módulo 2 — Capelania Prisional",
            subtitle = "Lei de Execução Penal (Art. 24), segurança e reinserção social",
            presentation = "Este módulo capacita o capelão para o serviço espiritual e humanitário em estabelecimentos prisionais, alinhando a assistência religiosa à legislação brasileira e às normas de segurança penitenciária.",
            fullContent = """
            1. APLICAÇÃO DA LEI DE EXECUÇÃO PENAL (LEP — LEI Nº 7.210/1984, ARTIGO 24)
            • O Artigo 24 da LEP garante a assistência religiosa, com liberdade de culto, aos presos e aos internados, permitindo-lhes a participação nos serviços organizados no estabelecimento penal, bem como a posse de livros de instrução religiosa.
            • § 1º: No estabelecimento haverá local apropriado para os cultos religiosos.
            • § 2º: Nenhum preso ou internado poderá ser obrigado a participar de atividade religiosa.

            2. CONDUTA ÉTICA DO CAPELÃO
            • Atue com imparcialidade, serenidade, transparência e fidelidade à lei.
            • Jamais sirva de mensageiro de recados externos, cartas não inspecionadas, celulares, valores financeiros ou encomendas ilícitas.
            • Mantenha postura íntegra, sem privilégios ou promessas jurídicas que não lhe competem.

            3. RESPEITO AOS POLICIAIS PENAIS
            • Os policiais penais são autoridades responsáveis pela ordem, custódia e segurança da unidade e dos próprios visitantes.
            • Obedeça integralmente às revistas, instruções de deslocamento, horários de entrada e saída e orientações da direção da unidade.
            • Trate toda a equipe administrativa e de segurança com cordialidade e reconhecimento institucional.

            4. RESPEITO ÀS PESSOAS PRIVADAS DE LIBERDADE
            • Reconheça a dignidade humana de cada pessoa custodiada, independentemente do delito cometido.
            • Evite julgamentos morais, humilhações ou curiosidade sobre processos criminais.
            • Pratique o acolhimento que desperta responsabilidade pessoal e esperança de restauração.

            5. SEGURANÇA PENITENCIÁRIA
            • Nunca entre com objetos proibidos (aparelhos eletrônicos, objetos cortantes, cadarços/cintos quando vetados, embalagens fechadas).
            • Utilize vestimenta discreta e compatível com o regulamento da unidade prisional.
            • Em caso de alerta ou movimentação atípica, siga imediatamente os protocolos dos policiais penais.

            6. REGRAS DE ACESSO ÀS UNIDADES PRISIONAIS
            • O acesso depende de credenciamento prévio, documentação regular, cadastro biométrico/funcional e autorização expressa da direção ou secretaria estadual de administração penitenciária.
            • A carteirinha de curso não substitui o credenciamento oficial exigido pelo órgão penitenciário competente.

            7. LIMITES DA ATUAÇÃO RELIGIOSA
            • Respeite a liberdade de crença prevista no Art. 24 § 2º da LEP: participação voluntária e sem coerção.
            • Não interfira em procedimentos disciplinares, sindicâncias ou decisões judiciais da execução penal.

            8. REINSERÇÃO SOCIAL
            • A assistência espiritual é aliada estratégica da ressocialização, fortalecendo vínculos familiares saudáveis, valores éticos, educação e preparo para o retorno digno à sociedade.
            """.trimIndent(),
            didacticMaterial = """
            REFERÊNCIA NORMATIVA — CAPELANIA PRISIONAL (ICBM)
            • Base Legal: Constituição Federal (Art. 5º, VII) e Lei de Execução Penal nº 7.210/1984 (Art. 24, caput e §§ 1º e 2º).
            • Regra Fundamental de Segurança: É terminantemente proibido transportar cartas, recados telefônicos, valores ou objetos entre internos e terceiros fora do protocolo oficial.
            • Foco Restaurativo: Dignidade humana + respeito à autoridade penitenciária + apoio à reintegração social e familiar.
            """.trimIndent(),
            estimatedMinutes = 90
        ),
        // --- MÓDULO 3: CEMITERIAL ---
        CourseModuleEntity(
            id = 3,
            orderNumber = 3,
            title = "Módulo 3 — Capelania Cemiterial",
            subtitle = "Acolhimento ao luto, escuta ativa, ritos funerários e amparo familiar",
            presentation = "Este módulo forma o capelão para atuar na Capelania Cemiterial, oferecendo amparo humano e espiritual em cerimônias fúnebres, sepultamentos e processos de luto, com delicadeza, respeito aos ritos e presença compassiva.",
            fullContent = """
            1. ACOLHIMENTO À FAMÍLIA ENLUTADA
            • Chegue com antecedência discreta, identifique os familiares mais próximos e ofereça condolências serenas e respeitosas.
            • Evite frases feitas ou clichês que minimizam a dor (como "não chore", "foi melhor assim" ou "eu sei exatamente o que você sente").
            • Disponibilize-se para auxiliar em necessidades práticas simples e para conduzir momentos espirituais somente quando autorizados pela família.

            2. O PODER DO SILÊNCIO COMPASSIVO
            • No luto agudo, a presença solidária e silenciosa comunica mais amor e segurança do que longos discursos.
            • Saiba permanecer ao lado da família em silêncio respeitoso, permitindo que as lágrimas e o silêncio tenham espaço legítimo.

            3. ESCUTA ATIVA
            • Ouça com atenção plena, sem interromper, sem julgar e sem tentar resolver rapidamente a dor do outro.
            • Valide as lembranças, emoções e histórias compartilhadas pelos familiares sobre a pessoa falecida.

            4. RESPEITO AOS DIFERENTES RITOS FUNERÁRIOS
            • Cada tradição cultural, familiar e religiosa possui formas próprias de despedida (cerimônia aberta, despedida breve, cremação, cânticos, leituras ou silêncio).
            • Pergunte previamente à família quais ritos desejam e jamais imponha um formato litúrgico contrário à vontade dos enlutados.

            5. RESPEITO ÀS DIFERENTES CRENÇAS
            • Em cerimônias fúnebres e espaços cemiteriais costumam estar presentes parentes e amigos de diferentes crenças ou sem religião.
            • Adote uma linguagem universal de paz, consolo, solidariedade e respeito, evitando debates doutrinários ou sectarismo.

            6. CONDUTA DE ORAÇÕES BREVES
            • Quando convidado pela família, conduza reflexões e orações breves (2 a 5 minutos), claras, consoladoras e centradas na dignidade da vida e no conforto aos que ficam.
            • Evite sermões longos ou tom acusatório diante da dor da despedida.

            7. APOIO ESPIRITUAL E ACOLHIMENTO HUMANIZADO
            • O luto continua após o sepultamento; quando apropriado e autorizado, ofereça canais de apoio continuado e encaminhe casos de luto patológico grave a profissionais de psicologia e saúde mental.

            8. ÉTICA NO ACOMPANHAMENTO FAMILIAR
            • Preserve a privacidade da família, evite fotos ou filmagens em cerimônias fúnebres e espaços cemiteriais, nunca aproveite o momento de fragilidade para pedir contribuições financeiras ou fazer propaganda pessoal.
            """.trimIndent(),
            didacticMaterial = """
            ROTEIRO DE AMPARO — CAPELANIA CEMITERIAL — ICBM
            • Atitude Central: Presença que consola, escuta que acolhe e palavra que edifica sem ferir.
            • Pergunta Essencial à Família: "Gostariam de um breve momento de oração ou palavra de consolo, e há algum pedido especial para a cerimônia?"
            • Ética Absoluta: Proibida qualquer captação de imagens, autopromoção ou abordagem financeira durante a cerimônia fúnebre e o acompanhamento cemiterial.
            """.trimIndent(),
            estimatedMinutes = 75
        )
    )

    /**
     * Twenty questions with ids 1 to 20: ids 1–7 are hospital, 8–14 prison, 15–19 cemetery, and 20
     * is a general question whose moduleTag matches none of the module titles. correctOption
     * holds a single uppercase letter naming which of optionA to optionD is correct, so reordering
     * options requires updating this letter too. Each letter is the answer five times (A: 2, 5,
     * 10, 14, 19; B: 4, 8, 11, 15, 18; C: 3, 7, 13, 16, 20; D: 1, 6, 9, 12, 17). The explanation
     * text justifies the correct option.
     */
    val questions = listOf(
        // ========== MÓDULO 1: CAPELANIA HOSPITALAR ==========
        QuestionEntity(
            id = 1,
            moduleTag = "Capelania Hospitalar",
            questionText = "Ao chegar ao quarto de um paciente internado, qual deve ser a primeira atitude ética do capelão hospitalar?",
            optionA = "Entrar imediatamente e iniciar uma oração em voz alta para confortar o ambiente.",
            optionB = "Fotografar o ambiente para comprovar a realização do trabalho social.",
            optionC = "Solicitar ao acompanhante que saia do quarto para iniciar o atendimento religioso.",
            optionD = "Verificar com a enfermagem se a visita é oportuna, bater suavemente e pedir permissão ao paciente.",
            correctOption = "D",
            explanation = "A abordagem delicada ao leito exige validação prévia com a equipe de saúde, identificação cortês e respeito absoluto ao consentimento e momento do paciente."
        ),
        QuestionEntity(
            id = 2,
            moduleTag = "Capelania Hospitalar",
            questionText = "Sobre o uso de Equipamentos de Proteção Individual (EPIs) e higienização das mãos na capelania hospitalar, é correto afirmar:",
            optionA = "A higienização das mãos é obrigatória antes e após cada atendimento, seguindo rigorosamente os EPIs exigidos pela ala.",
            optionB = "Em áreas de isolamento ou UTI, o capelão é dispensado de usar avental e máscara por ser voluntário.",
            optionC = "A higienização das mãos só é necessária quando o capelão toca diretamente em curativos.",
            optionD = "O uso de álcool 70% substitui permanentemente as normas da Comissão de Controle de Infecção Hospitalar.",
            correctOption = "A",
            explanation = "Normas de biossegurança aplicam-se integralmente a toda pessoa que acessa o ambiente hospitalar, prevenindo infecções cruzadas."
        ),
        QuestionEntity(
            id = 3,
            moduleTag = "Capelania Hospitalar",
            questionText = "De acordo com a Lei Geral de Proteção de Dados (LGPD — Lei nº 13.709/2018), informações sobre estado de saúde e convicção religiosa do paciente são classificadas como:",
            optionA = "Dados públicos irrestritos de livre divulgação comunitária.",
            optionB = "Informações administrativas que podem ser publicadas em redes sociais para prestação de contas.",
            optionC = "Dados pessoais sensíveis, exigindo sigilo rigoroso, finalidade legítima e proteção contra compartilhamento indevido.",
            optionD = "Registros informais sem qualquer proteção legal no ambiente religioso.",
            correctOption = "C",
            explanation = "A LGPD classifica dados referentes à saúde e à convicção religiosa como dados sensíveis, sujeitos a sigilo e tratamento restrito."
        ),
        QuestionEntity(
            id = 4,
            moduleTag = "Capelania Hospitalar",
            questionText = "Caso um paciente hospitalizado manifeste crença religiosa diferente da do capelão ou declare não seguir religião, o capelão deve:",
            optionA = "Insistir na conversão como prioridade espiritual acima do conforto do paciente.",
            optionB = "Respeitar integralmente sua convicção, oferecer acolhimento humano sem proselitismo ou facilitar contato com líder de sua fé se solicitado.",
            optionC = "Encerrar o atendimento de forma ríspida e não retornar ao setor.",
            optionD = "Debater doutrinas teológicas para corrigir o entendimento do paciente.",
            correctOption = "B",
            explanation = "O respeito à diversidade de crenças e a ausência de proselitismo impositivo são pilares da capelania hospitalar ética."
        ),
        QuestionEntity(
            id = 5,
            moduleTag = "Capelania Hospitalar",
            questionText = "Qual conduta viola os limites profissionais rigorosos do capelão hospitalar?",
            optionA = "Orientar o paciente a interromper medicamentos prescritos confiando apenas em oração.",
            optionB = "Ouvir as angústias emocionais do paciente com empatia e respeito.",
            optionC = "Apoiar os familiares na sala de espera com palavras de serenidade.",
            optionD = "Comunicar à enfermagem quando o paciente relatar dor intensa ou desconforto físico.",
            correctOption = "A",
            explanation = "O capelão nunca deve interferir em condutas médicas, diagnósticos ou uso de medicamentos, respeitando os limites entre assistência espiritual e cuidado clínico."
        ),
        QuestionEntity(
            id = 6,
            moduleTag = "Capelania Hospitalar",
            questionText = "Se o capelão estiver apresentando sintomas gripais, febre ou infecção respiratória no dia da escala hospitalar, ele deve:",
            optionA = "Comparecer normalmente usando apenas perfume para disfarçar o mal-estar.",
            optionB = "Visitar apenas os pacientes que estiverem acordados.",
            optionC = "Entrar apenas na UTI por ser um ambiente com ar-condicionado.",
            optionD = "Suspender sua visita presencial e comunicar o cancelamento à coordenação para proteger os pacientes.",
            correctOption = "D",
            explanation = "Pacientes internados frequentemente possuem imunidade comprometida; suspender visitas em caso de sintomas infecciosos é regra sanitária básica."
        ),
        QuestionEntity(
            id = 7,
            moduleTag = "Capelania Hospitalar",
            questionText = "No contexto do sigilo das informações no leito hospitalar, o que o capelão deve fazer após ouvir um desabafo confidencial do paciente?",
            optionA = "Compartilhar os detalhes do caso no grupo de mensagens da instituição.",
            optionB = "Gravar áudio do atendimento para estudar depois com amigos.",
            optionC = "Guardar sigilo ético absoluto, salvo risco iminente à vida que exija aviso responsável à equipe assistencial.",
            optionD = "Relatar o conteúdo aos vizinhos de leito para gerar solidariedade.",
            correctOption = "C",
            explanation = "O sigilo pastoral e ético protege a confiança e a intimidade do paciente atendido."
        ),
        // ========== MÓDULO 2: CAPELANIA PRISIONAL ==========
        QuestionEntity(
            id = 8,
            moduleTag = "Capelania Prisional",
            questionText = "Qual artigo da Lei de Execução Penal (Lei nº 7.210/1984) assegura expressamente a assistência religiosa com liberdade de culto aos presos e internados?",
            optionA = "Artigo 10 da LEP.",
            optionB = "Artigo 24 da LEP.",
            optionC = "Artigo 82 da LEP.",
            optionD = "Artigo 112 da LEP.",
            correctOption = "B",
            explanation = "O Art. 24 da Lei de Execução Penal trata especificamente da assistência religiosa nos estabelecimentos prisionais, garantindo liberdade de culto e não obrigatoriedade."
        ),
        QuestionEntity(
            id = 9,
            moduleTag = "Capelania Prisional",
            questionText = "Segundo o § 2º do Artigo 24 da Lei de Execução Penal, sobre a participação dos custodiados em atividades religiosas:",
            optionA = "A participação é obrigatória para obtenção de progressão de regime.",
            optionB = "Somente uma denominação religiosa pode atuar por estabelecimento penal.",
            optionC = "O diretor da unidade escolhe a religião oficial de todos os internos.",
            optionD = "Nenhum preso ou internado poderá ser obrigado a participar de atividade religiosa.",
            correctOption = "D",
            explanation = "A liberdade religiosa inclui o direito de não participar; a adesão aos cultos e atendimentos deve ser sempre voluntária."
        ),
        QuestionEntity(
            id = 10,
            moduleTag = "Capelania Prisional",
            questionText = "Durante um atendimento em unidade prisional, um interno pede ao capelão que leve uma carta fechada ou transmita um recado telefônico externo fora do controle da unidade. O capelão deve:",
            optionA = "Recusar imediatamente e com firmeza ética, pois é proibido transportar recados, cartas ou itens fora do protocolo oficial.",
            optionB = "Aceitar por compaixão cristã para ajudar a família do interno.",
            optionC = "Ler a carta primeiro e decidir se o conteúdo parece inofensivo.",
            optionD = "Guardar o bilhete dentro da bíblia para entregar depois da saída.",
            correctOption = "A",
            explanation = "Transportar recados, cartas, celulares ou encomendas viola gravemente a segurança penitenciária e compromete toda a capelania."
        ),
        QuestionEntity(
            id = 11,
            moduleTag = "Capelania Prisional",
            questionText = "Qual deve ser a postura do capelão em relação aos policiais penais durante as atividades na unidade prisional?",
            optionA = "Ignorar orientações de revista alegando imunidade religiosa.",
            optionB = "Manter respeito institucional, cumprir integralmente as revistas e seguir os protocolos de segurança determinados pelos policiais penais.",
            optionC = "Questionar publicamente os procedimentos de segurança diante dos internos.",
            optionD = "Entrar em galerias restritas sem escolta ou autorização prévia.",
            correctOption = "B",
            explanation = "Os policiais penais são responsáveis pela segurança de todos na unidade; a cooperação respeitosa é indispensável."
        ),
        QuestionEntity(
            id = 12,
            moduleTag = "Capelania Prisional",
            questionText = "Sobre a autorização para ingresso em unidades prisionais, é correto afirmar que:",
            optionA = "A conclusão do curso de capelania concede acesso automático e irrestrito a qualquer presídio do país.",
            optionB = "Basta apresentar uma carteirinha de aluno na portaria para entrar nas celas.",
            optionC = "Qualquer visitante pode entrar nos horários de almoço sem cadastro prévio.",
            optionD = "O ingresso depende de credenciamento formal e autorização expressa da direção da unidade ou órgão penitenciário competente.",
            correctOption = "D",
            explanation = "A formação capacita o aluno, mas o acesso institucional às unidades prisionais depende de credenciamento e autorização do órgão penitenciário."
        ),
        QuestionEntity(
            id = 13,
            moduleTag = "Capelania Prisional",
            questionText = "Como a capelania prisional contribui legitimamente para a reinserção social da pessoa privada de liberdade?",
            optionA = "Prometendo redução imediata de pena em troca de frequência religiosa.",
            optionB = "Substituindo o trabalho da Defensoria Pública nas audiências judiciais.",
            optionC = "Promovendo valores éticos, esperança, reconstrução de vínculos familiares saudáveis e incentivo à educação e trabalho.",
            optionD = "Realizando julgamentos morais sobre o processo criminal de cada interno.",
            correctOption = "C",
            explanation = "A reinserção social é fortalecida pelo resgate da dignidade humana, responsabilidade ética e apoio familiar e educacional."
        ),
        QuestionEntity(
            id = 14,
            moduleTag = "Capelania Prisional",
            questionText = "No trato com as pessoas privadas de liberdade, o capelão deve manter:",
            optionA = "Tratamento humano digno, imparcial, sem julgamentos pessoais e focado no amparo espiritual e ético.",
            optionB = "Distanciamento hostil ou linguagem humilhante.",
            optionC = "Curiosidade detalhada sobre os crimes cometidos por cada custodiado.",
            optionD = "Favorecimento material a determinados internos em detrimento de outros.",
            correctOption = "A",
            explanation = "O respeito à dignidade humana da pessoa custodiada é princípio ético e constitucional."
        ),
        // ========== MÓDULO 3: CAPELANIA CEMITERIAL ==========
        QuestionEntity(
            id = 15,
            moduleTag = "Capelania Cemiterial",
            questionText = "No acolhimento inicial à família enlutada em uma sala de velório, qual postura demonstra maior preparo e sensibilidade?",
            optionA = "Iniciar um discurso longo explicando teologicamente o motivo da morte.",
            optionB = "Aproximar-se com serenidade, apresentar condolências sinceras e perguntar respeitosamente se a família deseja apoio ou oração.",
            optionC = "Usar frases prontas como 'não chore mais, Deus precisava dele'.",
            optionD = "Tirar fotografias da urna funerária para publicar nas redes da igreja.",
            correctOption = "B",
            explanation = "O acolhimento respeitoso evita clichês dolorosos e respeita a vontade e o ritmo da família enlutada."
        ),
        QuestionEntity(
            id = 16,
            moduleTag = "Capelania Cemiterial",
            questionText = "O que significa 'o poder do silêncio compassivo' na Capelania Cemiterial?",
            optionA = "Ausentar-se do velório para não se envolver com a tristeza da família.",
            optionB = "Impor silêncio absoluto a todos os convidados presentes no local.",
            optionC = "Permanecer em presença solidária, serena e atenta quando não há palavras capazes de aliviar a dor aguda.",
            optionD = "Falar continuamente para evitar que a família pense na perda.",
            correctOption = "C",
            explanation = "Em momentos de dor intensa, a presença acolhedora e silenciosa transmite respeito, empatia e amparo real."
        ),
        QuestionEntity(
            id = 17,
            moduleTag = "Capelania Cemiterial",
            questionText = "A prática da escuta ativa junto a familiares enlutados consiste em:",
            optionA = "Interromper a fala do familiar para contar experiências pessoais mais difíceis.",
            optionB = "Checar o celular constantemente enquanto o familiar desabafa.",
            optionC = "Corrigir a forma como a família expressa sua dor e seu luto.",
            optionD = "Ouvir com atenção plena, acolhendo memórias, lágrimas e sentimentos sem julgamento ou pressa.",
            correctOption = "D",
            explanation = "Escuta ativa é presença integral voltada a validar a vivência do enlutado com respeito e empatia."
        ),
        QuestionEntity(
            id = 18,
            moduleTag = "Capelania Cemiterial",
            questionText = "Em um velório com familiares e amigos de diferentes tradições religiosas, ao ser convidado para conduzir uma oração breve, o capelão deve:",
            optionA = "Proferir críticas às demais religiões presentes para defender sua própria denominação.",
            optionB = "Conduzir uma oração breve, respeitosa e consoladora, honrando a memória do falecido e os diferentes ritos da família.",
            optionC = "Realizar uma pregação de 45 minutos aproveitando a presença do público.",
            optionD = "Alterar o rito funerário escolhido pela família sem consultá-la.",
            correctOption = "B",
            explanation = "Orações breves, respeitosas e centradas no consolo familiar preservam a dignidade ecumênica e humana do rito fúnebre."
        ),
        QuestionEntity(
            id = 19,
            moduleTag = "Capelania Cemiterial",
            questionText = "Qual atitude fere gravemente a ética no acompanhamento familiar durante e após o velório?",
            optionA = "Aproveitar a fragilidade da família enlutada para pedir contribuições financeiras ou fazer autopromoção.",
            optionB = "Encaminhar casos de luto severo persistente para apoio psicológico especializado quando necessário.",
            optionC = "Respeitar a privacidade do momento familiar e guardar confidencialidade sobre desabafos.",
            optionD = "Oferecer contato institucional caso a família deseje visita de consolo posteriormente.",
            correctOption = "A",
            explanation = "A ética na capelania proíbe qualquer exploração emocional, financeira ou autopromoção em momentos de luto."
        ),
        // ========== QUESTÃO GERAL 20 ==========
        QuestionEntity(
            id = 20,
            moduleTag = "Ética Geral e Identidade ICBM",
            questionText = "Sobre a Carteirinha Digital emitida após a realização do Curso de Capelania do ICBM, é correto afirmar:",
            optionA = "Autoriza o ingresso imediato em qualquer hospital ou presídio mesmo sem credenciamento local.",
            optionB = "Dispensa a necessidade de aprovação na prova final para recebimento do Certificado de Conclusão.",
            optionC = "Identifica claramente a situação real do participante (Capelão — Curso Concluído ou Aluno — Em Processo de Formação) sem declarar autorização institucional não concedida.",
            optionD = "Pode ser emitida com carga horária fictícia escolhida pelo próprio aluno.",
            correctOption = "C",
            explanation = "A carteirinha do ICBM registra fielmente o status acadêmico do participante e respeita os limites legais e institucionais."
        )
    )
}
